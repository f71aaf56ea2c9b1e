/*
 * Drives whole game frames through a test screen to check the Frame state seen while drawing, the
 * frame-resource index advance, resizes and a vsync toggle made inside a frame. It also checks the
 * client's frame-rate cap and maximum texture size. A second test sets viewports and scissors
 * through the game and Renderer and reads back the converted rectangles. Frame's private fields
 * are read by reflection, and finally blocks restore vsync, the previous screen, the viewport and
 * the scissor.
 */
package gg.quavitia.graphite.frame

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteRuntime
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.render.Renderer
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_85740840
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.geometry.Offset2D
import net.prismclient.vulkan.api.types.geometry.Rect2D
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Test
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkPhysicalDeviceProperties

class FrameLoopTest {
    /**
     * Frame is used as a singleton object, so each field is read from Frame itself.
     */
    private fun field(name: String) = Frame.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(Frame)

    @Test
    fun `a game frame records on the main target, submits, presents and follows resizes and vsync`() {
        val client = Game.client
        val previous = client.f_70816363
        var inFrame = listOf<Any?>()
        var inFrameWhenResized: Boolean? = null
        // The screen calls toggle during its draw and then replaces it with an empty lambda, so
        // each assigned action runs in one frame only.
        var toggle = {}
        client.displayScreen(object : C_85740840() {
            // the game sets the screen up again after a resize
            override fun init() { inFrameWhenResized = Frame.isRecording }

            override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
                val view = Frame.currentMainColorImage?.view?.let(RawHandles::imageView)
                // Captures, during the draw, whether Frame is recording, whether rendering is
                // active, and whether the main colour image's view is the current colour target.
                inFrame = listOf(Frame.isRecording, field("renderingActive"), view != null && view == Frame.currentColorViewHandle)
                toggle().also { toggle = {} }
            }
        })
        try {
            // framerate cap: 120 with a screen open outside a world, else the settings' limit
            assertEquals(120, client.m_53086118())
            val index = field("currentFrameResourceIndex") as Int
            Game.frames(1)
            assertEquals(listOf(true, true, true), inFrame)
            assertFalse(Frame.isRecording)
            assertEquals(false, field("renderingActive"))
            // The index advances by one per frame and wraps at the swapchain image count; with 2
            // images, index 1 goes back to 0.
            assertEquals((index + 1) % GraphiteVK.swapchain.images.size, field("currentFrameResourceIndex"))

            // the frame is presented before the resize, whose framebuffer clear so stays out of it
            inFrameWhenResized = null
            Game.resize(200, 150)
            assertEquals(false, inFrameWhenResized)
            Game.resize(320, 240)
            Game.frames(2) // the window's last resize events

            // a toggle made during a frame takes effect as the next one begins
            val swapchain = GraphiteVK.swapchain
            toggle = { GraphiteInterop.setVsync(false) }
            // The toggle runs inside this frame, so the vsync flag reads false at once, but the
            // swapchain is replaced only as the next frame starts. inFrame is cleared first to
            // show that the next frame really drew.
            Game.frames(1)
            assertFalse(GraphiteRuntime.vsync)
            inFrame = listOf()
            Game.frames(1)
            assertNotSame(swapchain, GraphiteVK.swapchain)
            assertEquals(listOf(true, true, true), inFrame)
        } finally {
            GraphiteInterop.setVsync(true)
            client.displayScreen(previous)
        }
        val limit = client.f_58088711.f_35709851
        client.f_58088711.f_35709851 = 75
        // With no previous screen, outside a world, the cap follows the settings' 75; with a
        // screen open it stays at 120.
        assertEquals(if (previous == null) 75 else 120, client.m_53086118())
        client.f_58088711.f_35709851 = limit

        val maxImageSize = MemoryStack.stackPush().use { stack ->
            val properties = VkPhysicalDeviceProperties.malloc(stack)
            VK10.vkGetPhysicalDeviceProperties(RawHandles.vkPhysicalDevice(GraphiteVK.physicalDevice), properties)
            properties.limits().maxImageDimension2D()
        }
        // m_48314345 must report the device's 2D image dimension limit.
        assertEquals(maxImageSize, Minecraft.m_48314345())
    }

    @Test
    fun `viewports flip to Vulkan's y-down and scissors convert from GL's bottom-left origin`() {
        Game.client
        val extent = GraphiteVK.swapchain.extent
        try {
            C_37925375.m_22122865(10, 20, 100, 50)
            // GL's viewport (10, 20, 100, 50) becomes y = 20 + 50 = 70 with height -50, a
            // negative-height viewport that flips y.
            assertArrayEquals(floatArrayOf(10f, 70f, 100f, -50f), Renderer.getViewport())
            Renderer.setScissor(5, 10, 20, 30)
            // Scissor y counts from the bottom, so it becomes the extent height minus (10 + 30).
            assertEquals(Rect2D(Offset2D(5, extent.height - 40), Extent2D(20, 30)), field("currentScissor"))
            Renderer.setScissor(-5, extent.height + 10, -1, 30)
            // A negative x and width clamp to 0. y becomes height - (height + 10 + 30) = -40,
            // which also clamps to 0.
            assertEquals(Rect2D(Offset2D(0, 0), Extent2D(0, 30)), field("currentScissor"))
        } finally {
            Renderer.resetViewport()
            Renderer.resetScissor()
        }
        val (width, height) = extent.width.toFloat() to extent.height.toFloat()
        // After reset the viewport covers the whole extent, flipped the same way.
        assertArrayEquals(floatArrayOf(0f, height, width, -height), Renderer.getViewport())
        assertEquals(Rect2D(Offset2D(), extent), field("currentScissor"))
    }
}
