/*
 * Brings up a Vulkan renderer on the window of the LWJGL Display. It builds the instance, GLFW
 * surface, a physical device chosen by required features, a logical device with graphics, present
 * and optional transfer queues, command pools, a pipeline cache, a VMA allocator, and a swapchain
 * with offscreen color and depth targets sized to match it. Properties initialize in declaration
 * order, and each one reads only those above it; for example, the render targets read swapchain,
 * so swapchain must come first. recreateSwapchain and setVsync replace the swapchain and the
 * render targets together, so their extents stay equal.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.async.TransferManager
import net.prismclient.vulkan.api.Vulkan
import net.prismclient.vulkan.api.core.Version
import net.prismclient.vulkan.api.device.DeviceFeatureSet
import net.prismclient.vulkan.api.device.QueueFamily
import net.prismclient.vulkan.api.device.findSupportedDepthFormat
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.DeviceMemory
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageConfig
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.presentation.GlfwSurface
import net.prismclient.vulkan.api.presentation.PresentMode
import net.prismclient.vulkan.api.presentation.Swapchain
import net.prismclient.vulkan.api.presentation.SwapchainConfig
import net.prismclient.vulkan.api.presentation.createGlfwSurface
import net.prismclient.vulkan.api.presentation.createSwapchain as createPresentationSwapchain
import net.prismclient.vulkan.api.presentation.findPresentQueueFamily
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import net.prismclient.vulkan.api.types.flags.QueueCapability
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display
import org.lwjgl.system.MemoryStack
import org.lwjgl.util.vma.Vma
import org.lwjgl.util.vma.VmaAllocatorCreateInfo
import org.lwjgl.util.vma.VmaVulkanFunctions
import org.lwjgl.vulkan.VK10.VK_SUCCESS

object GraphiteVK {
    /**
     * Runs before every property below, so GraphiteRuntime.active is already true while the Vulkan
     * objects are being created.
     */
    init {
        GraphiteRuntime.active = true
    }

    /**
     * The GLFW-required instance extensions are enabled here so that createGlfwSurface below can
     * create a surface for the Display window.
     */
    val instance = Vulkan.createInstance {
        applicationName = "Minecraft JE"
        engineName = "Graphite"
        applicationVersion = Version(1, 8, 9)
        engineVersion = Version(7, 0, 0)
        GlfwSurface.requiredInstanceExtensions().forEach { enableExtension(it) }
    }

    val surface = createGlfwSurface(instance, Display.getHandle())

    /**
     * A candidate passes only if every condition holds. Because the graphics and present checks
     * are part of this predicate, the requireNotNull calls below cannot fail for the chosen
     * device.
     */
    val physicalDevice = instance.selectPhysicalDevice { candidate ->
        candidate.findQueueFamily(QueueCapability.graphics) != null &&
            candidate.findPresentQueueFamily(surface) != null &&
            candidate.features.shaderDrawParameters &&
            candidate.features.dynamicRendering &&
            candidate.properties.apiVersion >= Version.v1_3 &&
            candidate.features.descriptorBindingPartiallyBound &&
            candidate.features.descriptorBindingVariableDescriptorCount &&
            candidate.supportsExtension("VK_KHR_swapchain") &&
            candidate.supportsExtension("VK_EXT_multi_draw") &&
            candidate.features.multiDraw
    }

    /**
     * requireNotNull throws IllegalArgumentException on null, but the selection predicate has
     * already checked both families.
     */
    val graphicsFamily = requireNotNull(physicalDevice.findQueueFamily(QueueCapability.graphics))
    val presentFamily = requireNotNull(physicalDevice.findPresentQueueFamily(surface))

    // Prefer transfer-capable families without graphics support, then the lowest index.
    val transferFamily = physicalDevice.queueFamilies
        .filter { it.capabilities.contains(QueueCapability.transfer) }
        .sortedWith(compareBy<QueueFamily> { it.capabilities.contains(QueueCapability.graphics) }.thenBy { it.index })
        .firstOrNull() ?: graphicsFamily
    /**
     * Example: family 0 has graphics and transfer, and family 2 has transfer only. Family 2 sorts
     * first because its graphics key is false, so its index differs and this is true. If no family
     * reports transfer, graphicsFamily is used and this is false.
     */
    val hasDedicatedTransferQueue = transferFamily.index != graphicsFamily.index
    /**
     * Needs both the extension and a limit of at least 2. A null limit counts as 0, so it disables
     * push descriptors.
     */
    val supportsPushDescriptors = physicalDevice.supportsExtension("VK_KHR_push_descriptor") &&
        (physicalDevice.properties.maxPushDescriptors ?: 0) >= 2

    /**
     * Each distinct family index is requested only once, because Vulkan requires unique queue
     * family indices across queue create infos. For this reason the present and transfer families
     * are skipped when their indices match an earlier family.
     */
    val device = physicalDevice.createLogicalDevice {
        requestQueues(graphicsFamily.index, 1.0f)
        if (presentFamily.index != graphicsFamily.index) {
            requestQueues(presentFamily.index, 1.0f)
        }
        if (transferFamily.index != graphicsFamily.index && transferFamily.index != presentFamily.index) {
            requestQueues(transferFamily.index, 1.0f)
        }
        enableExtension("VK_KHR_swapchain")
        if (supportsPushDescriptors) {
            enableExtension("VK_KHR_push_descriptor")
        }
        enableExtension("VK_EXT_multi_draw")
        // Most features are copied from what the physical device reports, so no unsupported
        // feature is requested. multiDraw is hard-set to true because the selection predicate
        // already requires it, and pushDescriptor follows the combined check above.
        features = DeviceFeatureSet(
            shaderDrawParameters = physicalDevice.features.shaderDrawParameters,
            descriptorIndexing = physicalDevice.features.descriptorIndexing,
            descriptorBindingPartiallyBound = physicalDevice.features.descriptorBindingPartiallyBound,
            descriptorBindingVariableDescriptorCount = physicalDevice.features.descriptorBindingVariableDescriptorCount,
            descriptorBindingUpdateUnusedWhilePending = physicalDevice.features.descriptorBindingUpdateUnusedWhilePending,
            runtimeDescriptorArray = physicalDevice.features.runtimeDescriptorArray,
            timelineSemaphore = physicalDevice.features.timelineSemaphore,
            synchronization2 = physicalDevice.features.synchronization2,
            dynamicRendering = physicalDevice.features.dynamicRendering,
            pushDescriptor = supportsPushDescriptors,
            multiDraw = true,
        )
    }

    val graphicsQueue = device.queue(graphicsFamily.index)
    val presentQueue = device.queue(presentFamily.index)
    /**
     * Without a dedicated transfer family, uploads go to the same queue object as rendering.
     */
    val uploadQueue = if (hasDedicatedTransferQueue) {
        device.queue(transferFamily.index)
    } else {
        graphicsQueue
    }
    val commandPool = device.createCommandPool(graphicsFamily.index)
    /**
     * Shares the graphics pool when there is no dedicated transfer family, because command pools
     * are tied to one queue family.
     */
    val uploadCommandPool = if (hasDedicatedTransferQueue) {
        device.createCommandPool(transferFamily.index)
    } else {
        commandPool
    }
    val pipelineCache = device.createPipelineCache()
    /**
     * Chosen once, and every depth image created later reuses this format.
     */
    val depthFormat = physicalDevice.findSupportedDepthFormat()

    /**
     * Holds a raw VMA allocator handle. It is created here because it needs instance,
     * physicalDevice and device to exist.
     */
    val allocator = createAllocator()

    /**
     * Must be assigned before renderTargetResources, because createRenderTargetResources reads
     * swapchain.format and swapchain.extent.
     */
    var swapchain = createSwapchain()

    /**
     * Each getter below reads the current holder. Callers should read them again after a
     * recreation, because the previous objects are closed.
     */
    private var renderTargetResources = createRenderTargetResources()

    val colorImage: Image
        get() = renderTargetResources.colorImage

    val colorMemory: DeviceMemory
        get() = renderTargetResources.colorMemory

    val colorImageView: ImageView
        get() = renderTargetResources.colorView

    val depthImage: Image
        get() = renderTargetResources.depthImage

    val depthMemory: DeviceMemory
        get() = renderTargetResources.depthMemory

    val depthImageView: ImageView
        get() = renderTargetResources.depthView

    /**
     * Runs after every property above, so the transfer worker starts only once the device, queues
     * and pools exist.
     */
    init {
        TransferManager.startTransferWorker()
    }

    /**
     * Builds the new swapchain first, passing the old one to it, and then builds new targets at
     * the new extent. Only after that are the previous targets closed. The caller must close
     * oldSwapchain and must make sure the GPU no longer uses the old targets, as setVsync does.
     */
    fun recreateSwapchain(oldSwapchain: Swapchain) {
        swapchain = createSwapchain(oldSwapchain)
        val previousRenderTargetResources = renderTargetResources
        renderTargetResources = createRenderTargetResources()
        previousRenderTargetResources.close()
    }

    /**
     * Takes its size from the GLFW framebuffer of the Display window.
     */
    fun createSwapchain(oldSwapchain: Swapchain? = null): Swapchain {
        val handle = Display.getHandle()
        val widthBuf = IntArray(1)
        val heightBuf = IntArray(1)
        GLFW.glfwGetFramebufferSize(handle, widthBuf, heightBuf)
        var width = widthBuf[0]
        var height = heightBuf[0]
        // Fall back to the display size when the framebuffer size is not usable.
        if (width <= 0 || height <= 0) {
            width = Display.getWidth().coerceAtLeast(1)
            height = Display.getHeight().coerceAtLeast(1)
        }
        val extent = Extent2D(width, height)
        // Fifo is used when vsync is on and Mailbox when it is off.
        val mode = if (GraphiteRuntime.vsync) PresentMode.Fifo else PresentMode.Mailbox
        // distinct collapses equal indices. Shared family 0 gives [0], while families 0 and 2 give
        // [0, 2].
        val queueFamilyIndices = listOf(graphicsFamily.index, presentFamily.index).distinct()
        return createPresentationSwapchain(
            device,
            surface,
            SwapchainConfig(
                extent = extent,
                minImageCount = 3,
                presentMode = mode,
                queueFamilyIndices = queueFamilyIndices,
            ),
            oldSwapchain,
        )
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it waits for the device to go idle, so
     * that the swapchain and targets being replaced are unused before they are closed.
     */
    fun setVsync(enabled: Boolean) {
        if (GraphiteRuntime.vsync == enabled) {
            return
        }
        GraphiteRuntime.vsync = enabled
        device.waitIdle()
        val previousSwapchain = swapchain
        recreateSwapchain(previousSwapchain)
        previousSwapchain.close()
    }

    /**
     * Both images are sized to the current swapchain extent with a depth of 1. Their memory comes
     * from device.allocateMemory with device-local memory, not from the VMA allocator.
     */
    private fun createRenderTargetResources(): RenderTargetResources {
        // The color target uses the swapchain's format. It is usable for rendering, for sampling,
        // and as a copy source or destination.
        val colorImage = device.createImage(
            ImageConfig(
                type = ImageType.TwoDimensional,
                format = swapchain.format.format,
                extent = Extent3D(swapchain.extent.width, swapchain.extent.height, 1),
                usage = ImageUsage.colorAttachment +
                    ImageUsage.sampled +
                    ImageUsage.transferSource +
                    ImageUsage.transferDestination,
            ),
        )
        val colorRequirements = colorImage.memoryRequirements()
        val colorMemoryTypeIndex = device.findMemoryType(
            requiredTypeBits = colorRequirements.memoryTypeBits,
            requiredFlags = MemoryPropertyFlags.deviceLocal,
        )
        val colorMemory = device.allocateMemory(colorRequirements.size, colorMemoryTypeIndex)
        colorImage.bindMemory(colorMemory)
        val colorImageView = device.createImageView(
            colorImage,
            ImageViewConfig(
                type = ImageViewType.TwoDimensional,
                format = swapchain.format.format,
                subresourceRange = ImageSubresourceRange(
                    aspectMask = ImageAspect.color,
                    levelCount = 1,
                    layerCount = 1,
                ),
            ),
        )
        // The depth image is used only as a depth/stencil attachment.
        val depthImage = device.createImage(
            ImageConfig(
                type = ImageType.TwoDimensional,
                format = depthFormat,
                extent = Extent3D(swapchain.extent.width, swapchain.extent.height, 1),
                usage = ImageUsage.depthStencilAttachment,
            ),
        )
        val requirements = depthImage.memoryRequirements()
        val memoryTypeIndex = device.findMemoryType(
            requiredTypeBits = requirements.memoryTypeBits,
            requiredFlags = MemoryPropertyFlags.deviceLocal,
        )
        val depthMemory = device.allocateMemory(requirements.size, memoryTypeIndex)
        depthImage.bindMemory(depthMemory)
        val depthImageView = device.createImageView(
            depthImage,
            ImageViewConfig(
                type = ImageViewType.TwoDimensional,
                format = depthFormat,
                subresourceRange = ImageSubresourceRange(
                    aspectMask = depthAspectMask(depthFormat),
                    levelCount = 1,
                    layerCount = 1,
                ),
            ),
        )
        return RenderTargetResources(
            colorImage = colorImage,
            colorMemory = colorMemory,
            colorView = colorImageView,
            depthImage = depthImage,
            depthMemory = depthMemory,
            depthView = depthImageView,
        )
    }

    /**
     * Combined depth-stencil formats need both aspects in the view. For example, D24_UNorm_S8_UInt
     * gives depth + stencil, while any other format gives depth only.
     */
    private fun depthAspectMask(format: Format): ImageAspect = when (format) {
        Format.D24_UNorm_S8_UInt,
        Format.D32_SFloat_S8_UInt,
        -> ImageAspect.depth + ImageAspect.stencil
        else -> ImageAspect.depth
    }

    private data class RenderTargetResources(
        val colorImage: Image,
        val colorMemory: DeviceMemory,
        val colorView: ImageView,
        val depthImage: Image,
        val depthMemory: DeviceMemory,
        val depthView: ImageView,
    ) : AutoCloseable {
        /**
         * Each view is closed before its image, and each image before the memory bound to it.
         */
        override fun close() {
            colorView.close()
            colorImage.close()
            colorMemory.close()
            depthView.close()
            depthImage.close()
            depthMemory.close()
        }
    }

    /**
     * The structs are allocated on the MemoryStack and freed when the use block ends, so the
     * handle is read out of pointer before the method returns.
     */
    private fun createAllocator(): Long {
        MemoryStack.stackPush().use { stack ->
            val vulkanFunctions = VmaVulkanFunctions.calloc(stack)
                .set(
                    RawHandles.vkInstance(instance),
                    RawHandles.vkDevice(device),
                )

            // The allocator's API version is taken from the instance's application info.
            val info = VmaAllocatorCreateInfo.calloc(stack)
                .physicalDevice(RawHandles.vkPhysicalDevice(physicalDevice))
                .device(RawHandles.vkDevice(device))
                .instance(RawHandles.vkInstance(instance))
                .pVulkanFunctions(vulkanFunctions)
                .vulkanApiVersion(instance.config.applicationInfo.apiVersion.encoded)

            val pointer = stack.mallocPointer(1)
            val result = Vma.vmaCreateAllocator(info, pointer)
            // A non-success result throws IllegalStateException with the Vulkan result code.
            if (result != VK_SUCCESS) {
                error("Failed to create VMA allocator: $result")
            }
            return pointer[0]
        }
    }
}
