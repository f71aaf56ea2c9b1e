// Stands in for the unavailable net.prismclient.vulkan wrapper library (GLFW surface, swapchain, present).
package net.prismclient.vulkan.api.presentation

import net.prismclient.vulkan.api.Instance
import net.prismclient.vulkan.api.PhysicalDevice
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.device.QueueFamily
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.internal.vk.createHandle
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.sync.BinarySemaphore
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.glfw.GLFWVulkan.glfwCreateWindowSurface
import org.lwjgl.glfw.GLFWVulkan.glfwGetRequiredInstanceExtensions
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.vulkan.KHRSurface.*
import org.lwjgl.vulkan.KHRSwapchain.*
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkPresentInfoKHR
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR
import org.lwjgl.vulkan.VkSurfaceFormatKHR
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR

class GlfwSurface internal constructor(internal val handle: Long) {
    companion object {
        fun requiredInstanceExtensions(): List<String> {
            val names = glfwGetRequiredInstanceExtensions() ?: throw VulkanException("GLFW found no Vulkan loader")
            return List(names.remaining()) { names.getStringUTF8(it) }
        }
    }
}

fun createGlfwSurface(instance: Instance, window: Long): GlfwSurface =
    GlfwSurface(createHandle("glfwCreateWindowSurface") { _, out -> glfwCreateWindowSurface(instance.handle, window, null, out) })

fun PhysicalDevice.findPresentQueueFamily(surface: GlfwSurface): QueueFamily? = stackPush().use { stack ->
    val supported = stack.mallocInt(1)
    queueFamilies.firstOrNull { family ->
        checkVulkanResult(vkGetPhysicalDeviceSurfaceSupportKHR(handle, family.index, surface.handle, supported), "vkGetPhysicalDeviceSurfaceSupportKHR")
        supported[0] == VK_TRUE
    }
}

enum class PresentMode(val vk: Int) { Fifo(VK_PRESENT_MODE_FIFO_KHR), Mailbox(VK_PRESENT_MODE_MAILBOX_KHR) }

/** Format: the first of B8G8R8A8_UNorm or R8G8B8A8_UNorm the surface offers. Falls back to Fifo when [presentMode] is missing. */
data class SwapchainConfig(
    val extent: Extent2D,
    val minImageCount: Int,
    val presentMode: PresentMode,
    val queueFamilyIndices: List<Int>,
    val imageUsage: ImageUsage = ImageUsage.colorAttachment + ImageUsage.transferSource + ImageUsage.transferDestination,
)

class SurfaceFormat(val format: Format, val colorSpace: Int)

class SwapchainImage internal constructor(device: VkDevice, handle: Long, val view: ImageView) : Image(device, handle)

class AcquiredSwapchainImage(val index: Int, val image: SwapchainImage, val suboptimal: Boolean)

class Swapchain internal constructor(
    private val device: VkDevice,
    internal val handle: Long,
    val format: SurfaceFormat,
    val extent: Extent2D,
    val images: List<SwapchainImage>,
) {
    /** Throws [VulkanResultException] for any result but success or suboptimal. */
    fun acquireNextImage(semaphore: BinarySemaphore): AcquiredSwapchainImage = stackPush().use { stack ->
        val index = stack.mallocInt(1)
        val result = vkAcquireNextImageKHR(device, handle, -1L, semaphore.handle, VK_NULL_HANDLE, index)
        if (result != VK_SUCCESS && result != VK_SUBOPTIMAL_KHR) throw VulkanResultException(result, "vkAcquireNextImageKHR")
        AcquiredSwapchainImage(index[0], images[index[0]], result == VK_SUBOPTIMAL_KHR)
    }

    fun close() {
        images.forEach { it.view.close() }
        vkDestroySwapchainKHR(device, handle, null)
    }
}

fun createSwapchain(device: LogicalDevice, surface: GlfwSurface, config: SwapchainConfig, oldSwapchain: Swapchain?): Swapchain = stackPush().use { stack ->
    val physical = device.physicalDevice.handle
    val capabilities = VkSurfaceCapabilitiesKHR.malloc(stack)
    checkVulkanResult(vkGetPhysicalDeviceSurfaceCapabilitiesKHR(physical, surface.handle, capabilities), "vkGetPhysicalDeviceSurfaceCapabilitiesKHR")
    val count = stack.mallocInt(1)
    checkVulkanResult(vkGetPhysicalDeviceSurfaceFormatsKHR(physical, surface.handle, count, null), "vkGetPhysicalDeviceSurfaceFormatsKHR")
    val formats = VkSurfaceFormatKHR.malloc(count[0], stack)
    checkVulkanResult(vkGetPhysicalDeviceSurfaceFormatsKHR(physical, surface.handle, count, formats), "vkGetPhysicalDeviceSurfaceFormatsKHR")
    val surfaceFormat = formats.firstNotNullOfOrNull { candidate ->
        listOf(Format.B8G8R8A8_UNorm, Format.R8G8B8A8_UNorm).firstOrNull { it.vk == candidate.format() }?.let { SurfaceFormat(it, candidate.colorSpace()) }
    } ?: throw VulkanException("The surface offers no B8G8R8A8/R8G8B8A8 UNORM format")
    checkVulkanResult(vkGetPhysicalDeviceSurfacePresentModesKHR(physical, surface.handle, count, null), "vkGetPhysicalDeviceSurfacePresentModesKHR")
    val modes = stack.mallocInt(count[0])
    checkVulkanResult(vkGetPhysicalDeviceSurfacePresentModesKHR(physical, surface.handle, count, modes), "vkGetPhysicalDeviceSurfacePresentModesKHR")
    val presentMode = if ((0 until count[0]).any { modes[it] == config.presentMode.vk }) config.presentMode.vk else VK_PRESENT_MODE_FIFO_KHR

    val current = capabilities.currentExtent()
    val extent = if (current.width() != -1) Extent2D(current.width(), current.height()) else Extent2D(
        config.extent.width.coerceIn(capabilities.minImageExtent().width(), capabilities.maxImageExtent().width()),
        config.extent.height.coerceIn(capabilities.minImageExtent().height(), capabilities.maxImageExtent().height()),
    )
    val imageCount = config.minImageCount.coerceAtLeast(capabilities.minImageCount())
        .let { if (capabilities.maxImageCount() > 0) it.coerceAtMost(capabilities.maxImageCount()) else it }
    val compositeAlpha = capabilities.supportedCompositeAlpha().let {
        if (it and VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR != 0) VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR else Integer.lowestOneBit(it)
    }
    val info = VkSwapchainCreateInfoKHR.calloc(stack).`sType$Default`()
        .surface(surface.handle)
        .minImageCount(imageCount)
        .imageFormat(surfaceFormat.format.vk)
        .imageColorSpace(surfaceFormat.colorSpace)
        .imageExtent { it.set(extent.width, extent.height) }
        .imageArrayLayers(1)
        .imageUsage(config.imageUsage.value)
        .imageSharingMode(if (config.queueFamilyIndices.size > 1) VK_SHARING_MODE_CONCURRENT else VK_SHARING_MODE_EXCLUSIVE)
        .pQueueFamilyIndices(stack.ints(*config.queueFamilyIndices.toIntArray()))
        .preTransform(capabilities.currentTransform())
        .compositeAlpha(compositeAlpha)
        .presentMode(presentMode)
        .clipped(true)
        .oldSwapchain(oldSwapchain?.handle ?: VK_NULL_HANDLE)
    val handle = stack.mallocLong(1)
    checkVulkanResult(vkCreateSwapchainKHR(device.handle, info, null, handle), "vkCreateSwapchainKHR")

    checkVulkanResult(vkGetSwapchainImagesKHR(device.handle, handle[0], count, null), "vkGetSwapchainImagesKHR")
    val images = stack.mallocLong(count[0])
    checkVulkanResult(vkGetSwapchainImagesKHR(device.handle, handle[0], count, images), "vkGetSwapchainImagesKHR")
    val viewConfig = ImageViewConfig(ImageViewType.TwoDimensional, surfaceFormat.format, ImageSubresourceRange(ImageAspect.color, 1, 1))
    Swapchain(device.handle, handle[0], surfaceFormat, extent, List(count[0]) {
        SwapchainImage(device.handle, images[it], device.createImageView(images[it], viewConfig))
    })
}

/** Throws [VulkanResultException] for any result but success, suboptimal included. */
fun present(queue: Queue, swapchain: Swapchain, imageIndex: Int, waitSemaphore: BinarySemaphore) = stackPush().use { stack ->
    val info = VkPresentInfoKHR.calloc(stack).`sType$Default`()
        .pWaitSemaphores(stack.longs(waitSemaphore.handle))
        .swapchainCount(1)
        .pSwapchains(stack.longs(swapchain.handle))
        .pImageIndices(stack.ints(imageIndex))
    checkVulkanResult(vkQueuePresentKHR(queue.handle, info), "vkQueuePresentKHR")
}
