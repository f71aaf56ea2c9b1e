/*
 * Gives Java-side callers a flat facade over the Vulkan renderer. Frame begin and end go to
 * GraphiteRenderer, while device handles, swapchain size and formats are read from GraphiteVK and
 * Frame. Those values are then converted to LWJGL objects or raw Vulkan integer constants. Values
 * tied to a frame, such as the command buffer and color view, come back as null or 0L when Frame
 * has none.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.render.Renderer
import kotlin.jvm.JvmStatic
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.Format
import org.lwjgl.vulkan.VK10.VK_FORMAT_B8G8R8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_D24_UNORM_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT
import org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT_S8_UINT
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice

object GraphiteInterop {
    fun initialize() {
        GraphiteRenderer.initialize()
    }

    fun isActive(): Boolean = GraphiteRuntime.active

    fun beginFrame() {
        GraphiteRenderer.beginFrame()
    }

    fun endFrame() {
        GraphiteRenderer.endFrame()
    }

    fun setVsync(enabled: Boolean) {
        // Vulkan setup must exist before a swapchain update is scheduled, and the new vsync value
        // only takes effect when that scheduled update runs.
        initialize()
        GraphiteRuntime.vsync = enabled
        Renderer.scheduleSwapChainUpdate()
    }

    @JvmStatic fun isRecording(): Boolean = GraphiteRenderer.isRecording()
    @JvmStatic fun device(): VkDevice = RawHandles.vkDevice(GraphiteVK.device)
    @JvmStatic fun allocator(): Long = GraphiteVK.allocator
    @JvmStatic fun isPushDescriptorsSupported(): Boolean = GraphiteVK.supportsPushDescriptors
    fun isMultiDrawSupported(): Boolean = true
    /**
     * Uses 1 when the device properties report no multi-draw limit, so callers always get a usable
     * count.
     */
    fun maxMultiDrawCount(): Int = GraphiteVK.physicalDevice.properties.maxMultiDrawCount ?: 1

    @JvmStatic
    fun commandBuffer(): VkCommandBuffer? =
        Frame.currentCommandBuffer?.let(RawHandles::vkCommandBuffer)

    @JvmStatic
    fun swapchainColorView(): Long = Frame.currentColorViewHandle ?: 0L

    @JvmStatic
    fun swapchainDepthView(): Long = RawHandles.imageView(GraphiteVK.depthImageView)

    @JvmStatic fun swapchainWidth(): Int = GraphiteVK.swapchain.extent.width
    @JvmStatic fun swapchainHeight(): Int = GraphiteVK.swapchain.extent.height

    @JvmStatic
    fun swapchainColorFormat(): Int =
        when (GraphiteVK.swapchain.format.format) {
            // Only these two color formats are translated, and any other swapchain format reports
            // VK_FORMAT_UNDEFINED, so callers must handle that value.
            Format.R8G8B8A8_UNorm -> VK_FORMAT_R8G8B8A8_UNORM
            Format.B8G8R8A8_UNorm -> VK_FORMAT_B8G8R8A8_UNORM
            else -> VK_FORMAT_UNDEFINED
        }

    @JvmStatic
    fun defaultDepthFormat(): Int =
        when (GraphiteVK.depthFormat) {
            Format.D24_UNorm_S8_UInt -> VK_FORMAT_D24_UNORM_S8_UINT
            Format.D32_SFloat -> VK_FORMAT_D32_SFLOAT
            Format.D32_SFloat_S8_UInt -> VK_FORMAT_D32_SFLOAT_S8_UINT
            else -> VK_FORMAT_UNDEFINED
        }

    @JvmStatic
    fun prepareSwapchainAttachmentsForRendering() {
        // Makes the call a no-op outside a recording frame, so it is harmless to call at any time.
        if (GraphiteRenderer.isRecording()) {
            Frame.transitionAttachmentsForRendering()
        }
    }
}
