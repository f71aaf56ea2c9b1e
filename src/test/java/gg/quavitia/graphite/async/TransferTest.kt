/*
 * Exercises TransferManager with a 2x1 test image. An image task writes one pixel through the
 * worker, and a fence task queued after it lets the test wait for the worker before reading the
 * image back. A second test checks that ImageTransferTask equality and hashing compare the pixel
 * arrays by content.
 */
package gg.quavitia.graphite.async

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import gg.quavitia.graphite.render.textures.pixels
import gg.quavitia.graphite.render.textures.testImage
import net.prismclient.vulkan.api.interop.RawHandles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkFenceCreateInfo

class TransferTest {
    @Test
    fun `transfer worker writes ARGB pixels as BGRA bytes at the offset and signals the fence`() {
        Game.client
        val image = testImage(2, 1)
        val zeros = MemoryUtil.memCalloc(8)
        // Both texels are zeroed and the upload is flushed with submitCommandsAndWait, so the
        // texel the transfer leaves alone reads 0 afterwards.
        image.uploadSubTextureAsync(0, 2, 1, 0, 0, 0, 0, 0, zeros)
        MemoryUtil.memFree(zeros)
        ImmediateCommandBuffers.INSTANCE.submitCommandsAndWait()

        val device = GraphiteInterop.device()
        val fence = MemoryStack.stackPush().use { stack ->
            val out = stack.mallocLong(1)
            vkCreateFence(device, VkFenceCreateInfo.calloc(stack).`sType$Default`(), null, out)
            out[0]
        }
        TransferManager.submit(TransferTask.ImageTransferTask(RawHandles.image(image.apiImage()), 0, 1, 0, 1, 1, intArrayOf(0x11223344)))
        TransferManager.submit(TransferTask.FenceTransferTask(fence))
        assertEquals(VK_SUCCESS, vkWaitForFences(device, fence, true, 10_000_000_000L))
        // the worker waits on the fence too, so it is kept

        val texels = image.pixels()
        assertEquals(0, texels[0])
        // ARGB 0x11223344 lands as the bytes 0x44, 0x33, 0x22 and 0x11, from the lowest byte up.
        assertEquals(listOf(0x44, 0x33, 0x22, 0x11), List(4) { texels[1] ushr (it * 8) and 0xFF })
        image.free()
    }

    @Test
    fun `image transfer tasks compare pixel contents`() {
        val task = TransferTask.ImageTransferTask(1L, 0, 2, 3, 1, 2, intArrayOf(1, 2))
        val same = task.copy(pixels = intArrayOf(1, 2))
        assertEquals(task, same)
        assertEquals(task.hashCode(), same.hashCode())
        assertNotEquals(task, task.copy(pixels = intArrayOf(1, 3)))
        // A null pixel array differs from any array but equals another null, and changing yOffset
        // alone still breaks equality.
        assertNotEquals(task, task.copy(pixels = null))
        assertEquals(task.copy(pixels = null), task.copy(pixels = null))
        assertNotEquals(task, task.copy(yOffset = 4))
    }
}
