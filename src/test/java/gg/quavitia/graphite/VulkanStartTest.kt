/*
 * Checks that starting the game brings up Vulkan on the game window. The swapchain extent must
 * equal GLFW's framebuffer size, and each queue must belong to its family. The allocator and depth
 * target must exist and the transfer worker thread must be alive. Private fields are then read by
 * reflection to confirm the common pipelines are already in the runtime pipeline cache.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.GraphicsStateKey
import gg.quavitia.graphite.pipeline.RuntimePipelineCache
import net.prismclient.vulkan.api.types.geometry.Extent2D
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display

class VulkanStartTest {
    /**
     * getDeclaredField looks only at the object's own runtime class, so fields declared in a
     * superclass are not found.
     */
    private fun get(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun `game init starts Vulkan on the game window and prewarms the common pipelines`() {
        Game.client
        assertTrue(GraphiteRuntime.active)
        val width = IntArray(1)
        val height = IntArray(1)
        GLFW.glfwGetFramebufferSize(Display.getHandle(), width, height)
        assertEquals(Extent2D(width[0], height[0]), GraphiteVK.swapchain.extent)
        assertTrue(GraphiteVK.swapchain.images.isNotEmpty())
        assertEquals(GraphiteVK.graphicsFamily.index, GraphiteVK.graphicsQueue.familyIndex)
        assertEquals(GraphiteVK.presentFamily.index, GraphiteVK.presentQueue.familyIndex)
        assertNotEquals(0L, GraphiteVK.allocator)
        assertNotEquals(0L, GraphiteInterop.swapchainDepthView())
        assertNotEquals(0, GraphiteInterop.defaultDepthFormat())
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "Minerva-Transfer-Worker" && it.isAlive })

        val cache = get(GraphiteRenderer, "runtimePipelines") as RuntimePipelineCache<*>
        // Only each key's shaderKey is compared; containsAll lets other pipelines sit in the cache
        // alongside these.
        val shaderKeys = (get(cache, "pipelines") as Map<*, *>).keys.map { (it as GraphicsStateKey).shaderKey }
        val prewarmed = listOf("blit", "menu_blur", "clouds", "gui_position", "gui_position_color", "gui_position_texture",
            "gui_position_texture_color", "core_buffers_block", "core_buffers_entity", "core_buffers_position_texture_color_normal")
        assertTrue(shaderKeys.containsAll(prewarmed), "prewarmed: $shaderKeys")
    }
}
