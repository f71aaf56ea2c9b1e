/*
 * Checks, on a running client, that GraphiteInterop gives other code the Vulkan device, the
 * allocator, the swapchain size and formats, and that the per-frame command buffer and colour view
 * exist only while a frame is being recorded. Game.capture runs its block inside a frame, so those
 * values are copied into inFrame and asserted after the frame. Each vsync toggle is followed by
 * Game.frames() before GraphiteRuntime.vsync is read.
 */
package gg.quavitia.graphite

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED

class InteropTest {
    @Test
    fun `other mods reach the device, the frame being recorded and vsync`() {
        val client = Game.client
        assertTrue(GraphiteInterop.isActive())
        assertNotEquals(0L, GraphiteInterop.device().address())
        assertNotEquals(0L, GraphiteInterop.allocator())
        // Both sides are Pairs, so one assertion checks width and height together and shows both
        // values if it fails.
        assertEquals(client.width to client.height, GraphiteInterop.swapchainWidth() to GraphiteInterop.swapchainHeight())
        assertNotEquals(VK_FORMAT_UNDEFINED, GraphiteInterop.swapchainColorFormat())
        assertNotEquals(VK_FORMAT_UNDEFINED, GraphiteInterop.defaultDepthFormat())
        // between frames nothing is recorded; in a frame its command buffer and colour target are handed out
        assertFalse(GraphiteInterop.isRecording())
        assertNull(GraphiteInterop.commandBuffer())
        var inFrame = emptyList<Any?>()
        // The lambda runs inside a frame; commandBuffer() may be null, hence the safe call before
        // address().
        Game.capture { inFrame = listOf(GraphiteInterop.isRecording(), GraphiteInterop.commandBuffer()?.address(), GraphiteInterop.swapchainColorView()) }
        assertEquals(true, inFrame[0])
        assertNotEquals(null, inFrame[1])
        assertNotEquals(0L, inFrame[2])
        // vsync off and on again recreates the swapchain between frames
        GraphiteInterop.setVsync(false)
        // Advancing the game lets the pending vsync change be applied before the runtime flag is
        // checked.
        Game.frames()
        assertFalse(GraphiteRuntime.vsync)
        GraphiteInterop.setVsync(true)
        Game.frames()
        assertTrue(GraphiteRuntime.vsync)
    }
}
