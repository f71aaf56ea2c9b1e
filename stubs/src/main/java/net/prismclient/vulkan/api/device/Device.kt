// Stands in for the unavailable net.prismclient.vulkan wrapper library (logical device, queues, submission).
package net.prismclient.vulkan.api.device

import net.prismclient.vulkan.api.PhysicalDevice
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutConfig
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.descriptor.SamplerConfig
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.internal.vk.createHandle
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.BufferConfig
import net.prismclient.vulkan.api.memory.DeviceMemory
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageConfig
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.pipeline.PipelineCache
import net.prismclient.vulkan.api.sync.BinarySemaphore
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.SemaphoreSignal
import net.prismclient.vulkan.api.sync.SemaphoreWait
import net.prismclient.vulkan.api.sync.TimelineSemaphore
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.flags.CommandPoolFlags
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import net.prismclient.vulkan.api.types.flags.QueueCapability
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK12.VK_SEMAPHORE_TYPE_TIMELINE
import org.lwjgl.vulkan.VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT
import org.lwjgl.vulkan.VK13.vkQueueSubmit2
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkCommandBufferSubmitInfo
import org.lwjgl.vulkan.VkCommandPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorImageInfo
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo
import org.lwjgl.vulkan.VkDescriptorPoolSize
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkFormatProperties
import org.lwjgl.vulkan.VkImageCreateInfo
import org.lwjgl.vulkan.VkImageViewCreateInfo
import org.lwjgl.vulkan.VkMemoryAllocateInfo
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo
import org.lwjgl.vulkan.VkQueue
import org.lwjgl.vulkan.VkSamplerCreateInfo
import org.lwjgl.vulkan.VkSemaphoreCreateInfo
import org.lwjgl.vulkan.VkSemaphoreSubmitInfo
import org.lwjgl.vulkan.VkSemaphoreTypeCreateInfo
import org.lwjgl.vulkan.VkSubmitInfo2
import org.lwjgl.vulkan.VkWriteDescriptorSet

class LogicalDevice internal constructor(internal val handle: VkDevice, internal val physicalDevice: PhysicalDevice) {
    fun queue(familyIndex: Int): Queue = stackPush().use { stack ->
        val queue = stack.mallocPointer(1)
        vkGetDeviceQueue(handle, familyIndex, 0, queue)
        Queue(VkQueue(queue[0], handle), familyIndex)
    }

    fun createCommandPool(familyIndex: Int, flags: CommandPoolFlags = CommandPoolFlags.resetCommandBuffer): CommandPool =
        CommandPool(handle, createHandle("vkCreateCommandPool") { stack, out ->
            val info = VkCommandPoolCreateInfo.calloc(stack).`sType$Default`().flags(flags.value).queueFamilyIndex(familyIndex)
            vkCreateCommandPool(handle, info, null, out)
        })

    fun createPipelineCache(): PipelineCache = PipelineCache(createHandle("vkCreatePipelineCache") { stack, out ->
        vkCreatePipelineCache(handle, VkPipelineCacheCreateInfo.calloc(stack).`sType$Default`(), null, out)
    })

    fun findMemoryType(
        requiredTypeBits: Int,
        requiredFlags: MemoryPropertyFlags,
        preferredFlags: MemoryPropertyFlags = MemoryPropertyFlags.none,
    ): Int = stackPush().use { stack ->
        val memory = VkPhysicalDeviceMemoryProperties.malloc(stack)
        vkGetPhysicalDeviceMemoryProperties(physicalDevice.handle, memory)
        val candidates = (0 until memory.memoryTypeCount()).filter { index ->
            requiredTypeBits and (1 shl index) != 0 &&
                memory.memoryTypes(index).propertyFlags() and requiredFlags.value == requiredFlags.value
        }
        val wanted = (requiredFlags + preferredFlags).value
        candidates.firstOrNull { memory.memoryTypes(it).propertyFlags() and wanted == wanted }
            ?: candidates.firstOrNull()
            ?: throw VulkanException("No memory type for bits $requiredTypeBits with flags ${requiredFlags.value}")
    }

    fun allocateMemory(size: Long, memoryTypeIndex: Int): DeviceMemory = DeviceMemory(handle, createHandle("vkAllocateMemory") { stack, out ->
        val info = VkMemoryAllocateInfo.calloc(stack).`sType$Default`().allocationSize(size).memoryTypeIndex(memoryTypeIndex)
        vkAllocateMemory(handle, info, null, out)
    })

    fun createImage(config: ImageConfig): Image = Image(handle, createHandle("vkCreateImage") { stack, out ->
        val info = VkImageCreateInfo.calloc(stack).`sType$Default`()
            .imageType(config.type.vk)
            .format(config.format.vk)
            .extent { it.set(config.extent.width, config.extent.height, config.extent.depth) }
            .mipLevels(1)
            .arrayLayers(1)
            .samples(VK_SAMPLE_COUNT_1_BIT)
            .tiling(VK_IMAGE_TILING_OPTIMAL)
            .usage(config.usage.value)
            .sharingMode(VK_SHARING_MODE_EXCLUSIVE)
            .initialLayout(VK_IMAGE_LAYOUT_UNDEFINED)
        vkCreateImage(handle, info, null, out)
    })

    fun createImageView(image: Image, config: ImageViewConfig): ImageView = createImageView(image.handle, config)

    internal fun createImageView(image: Long, config: ImageViewConfig): ImageView = ImageView(handle, createHandle("vkCreateImageView") { stack, out ->
        val range = config.subresourceRange
        val info = VkImageViewCreateInfo.calloc(stack).`sType$Default`()
            .image(image)
            .viewType(config.type.vk)
            .format(config.format.vk)
            .subresourceRange { it.aspectMask(range.aspectMask.value).levelCount(range.levelCount).layerCount(range.layerCount) }
        vkCreateImageView(handle, info, null, out)
    })

    fun createBuffer(config: BufferConfig): Buffer = Buffer(handle, createHandle("vkCreateBuffer") { stack, out ->
        val info = VkBufferCreateInfo.calloc(stack).`sType$Default`().size(config.size).usage(config.usage).sharingMode(VK_SHARING_MODE_EXCLUSIVE)
        vkCreateBuffer(handle, info, null, out)
    })

    fun waitIdle() {
        checkVulkanResult(vkDeviceWaitIdle(handle), "vkDeviceWaitIdle")
    }

    fun createFence(signaled: Boolean): Fence = Fence(handle, createHandle("vkCreateFence") { stack, out ->
        val info = VkFenceCreateInfo.calloc(stack).`sType$Default`().flags(if (signaled) VK_FENCE_CREATE_SIGNALED_BIT else 0)
        vkCreateFence(handle, info, null, out)
    })

    fun createBinarySemaphore(): BinarySemaphore = BinarySemaphore(handle, createHandle("vkCreateSemaphore") { stack, out ->
        vkCreateSemaphore(handle, VkSemaphoreCreateInfo.calloc(stack).`sType$Default`(), null, out)
    })

    fun createTimelineSemaphore(initialValue: Long): TimelineSemaphore = TimelineSemaphore(handle, createHandle("vkCreateSemaphore") { stack, out ->
        val type = VkSemaphoreTypeCreateInfo.calloc(stack).`sType$Default`().semaphoreType(VK_SEMAPHORE_TYPE_TIMELINE).initialValue(initialValue)
        vkCreateSemaphore(handle, VkSemaphoreCreateInfo.calloc(stack).`sType$Default`().pNext(type), null, out)
    })

    fun updateDescriptorSets(writes: List<DescriptorSetWrite>) = stackPush().use { stack ->
        val infos = VkWriteDescriptorSet.calloc(writes.size, stack)
        writes.forEachIndexed { index, write ->
            when (write) {
                is DescriptorSetWrite.ImageWrite -> {
                    val images = VkDescriptorImageInfo.calloc(write.images.size, stack)
                    write.images.forEachIndexed { i, image ->
                        images[i].imageView(image.imageView.handle).imageLayout(image.imageLayout.vk).sampler(image.sampler.handle)
                    }
                    infos[index].`sType$Default`()
                        .dstSet(write.set.handle)
                        .dstBinding(write.binding)
                        .descriptorType(write.type.vk)
                        .descriptorCount(write.images.size)
                        .pImageInfo(images)
                }
            }
        }
        vkUpdateDescriptorSets(handle, infos, null)
    }

    fun allocateDescriptorSets(pool: DescriptorPool, vararg allocations: DescriptorSetAllocation): List<DescriptorSet> = stackPush().use { stack ->
        val layouts = stack.mallocLong(allocations.size)
        allocations.forEachIndexed { index, allocation -> layouts.put(index, allocation.layout.handle) }
        val info = VkDescriptorSetAllocateInfo.calloc(stack).`sType$Default`().descriptorPool(pool.handle).pSetLayouts(layouts)
        val sets = stack.mallocLong(allocations.size)
        val result = vkAllocateDescriptorSets(handle, info, sets)
        if (result != VK_SUCCESS) throw VulkanResultException(result, "vkAllocateDescriptorSets")
        List(allocations.size) { DescriptorSet(sets[it]) }
    }

    fun createDescriptorPool(config: DescriptorPoolConfig): DescriptorPool = DescriptorPool(createHandle("vkCreateDescriptorPool") { stack, out ->
        val sizes = VkDescriptorPoolSize.calloc(config.poolSizes.size, stack)
        config.poolSizes.forEachIndexed { index, size -> sizes[index].type(size.type.vk).descriptorCount(size.descriptorCount) }
        val info = VkDescriptorPoolCreateInfo.calloc(stack).`sType$Default`().maxSets(config.maxSets).pPoolSizes(sizes)
        vkCreateDescriptorPool(handle, info, null, out)
    })

    fun createDescriptorSetLayout(config: DescriptorSetLayoutConfig): DescriptorSetLayout =
        DescriptorSetLayout(handle, createHandle("vkCreateDescriptorSetLayout") { stack, out ->
            val bindings = VkDescriptorSetLayoutBinding.calloc(config.bindings.size, stack)
            config.bindings.forEachIndexed { index, binding ->
                bindings[index].binding(binding.binding)
                    .descriptorType(binding.descriptorType.vk)
                    .descriptorCount(binding.descriptorCount)
                    .stageFlags(binding.shaderStageFlags.value)
            }
            vkCreateDescriptorSetLayout(handle, VkDescriptorSetLayoutCreateInfo.calloc(stack).`sType$Default`().pBindings(bindings), null, out)
        })

    fun createSampler(config: SamplerConfig): Sampler = Sampler(createHandle("vkCreateSampler") { stack, out ->
        val info = VkSamplerCreateInfo.calloc(stack).`sType$Default`()
            .magFilter(config.magFilter.vk)
            .minFilter(config.minFilter.vk)
            .mipmapMode(config.mipmapMode.vk)
            .addressModeU(config.addressModeU.vk)
            .addressModeV(config.addressModeV.vk)
            .addressModeW(config.addressModeW.vk)
            .maxLod(config.maxLod)
            .borderColor(VK_BORDER_COLOR_INT_OPAQUE_BLACK)
        vkCreateSampler(handle, info, null, out)
    })
}

class Queue internal constructor(internal val handle: VkQueue, val familyIndex: Int)

class QueueFamily internal constructor(val index: Int, val capabilities: QueueCapability)

data class DeviceFeatureSet(
    val shaderDrawParameters: Boolean = false,
    val descriptorIndexing: Boolean = false,
    val descriptorBindingPartiallyBound: Boolean = false,
    val descriptorBindingVariableDescriptorCount: Boolean = false,
    val descriptorBindingUpdateUnusedWhilePending: Boolean = false,
    val runtimeDescriptorArray: Boolean = false,
    val timelineSemaphore: Boolean = false,
    val synchronization2: Boolean = false,
    val dynamicRendering: Boolean = false,
    val pushDescriptor: Boolean = false,
    val multiDraw: Boolean = false,
)

class QueueSubmission(
    val commandBuffers: List<CommandBuffer>,
    val waits: List<SemaphoreWait> = emptyList(),
    val signals: List<SemaphoreSignal> = emptyList(),
)

/** Submits through vkQueueSubmit2; signals happen after all commands. */
fun submit(queue: Queue, submissions: List<QueueSubmission>, fence: Fence? = null) {
    stackPush().use { stack ->
        val infos = VkSubmitInfo2.calloc(submissions.size, stack)
        submissions.forEachIndexed { index, submission ->
            val commandBuffers = VkCommandBufferSubmitInfo.calloc(submission.commandBuffers.size, stack)
            submission.commandBuffers.forEachIndexed { i, buffer -> commandBuffers[i].`sType$Default`().commandBuffer(buffer.handle) }
            val waits = VkSemaphoreSubmitInfo.calloc(submission.waits.size, stack)
            submission.waits.forEachIndexed { i, wait ->
                waits[i].`sType$Default`().semaphore(wait.semaphore.handle).value(wait.value).stageMask(wait.stageMask.value)
            }
            val signals = VkSemaphoreSubmitInfo.calloc(submission.signals.size, stack)
            submission.signals.forEachIndexed { i, signal ->
                signals[i].`sType$Default`().semaphore(signal.semaphore.handle).value(signal.value).stageMask(VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT)
            }
            infos[index].`sType$Default`().pCommandBufferInfos(commandBuffers).pWaitSemaphoreInfos(waits).pSignalSemaphoreInfos(signals)
        }
        checkVulkanResult(vkQueueSubmit2(queue.handle, infos, fence?.handle ?: VK_NULL_HANDLE), "vkQueueSubmit2")
    }
}

/** The first of D32_SFloat, D32_SFloat_S8_UInt, D24_UNorm_S8_UInt usable as an optimal-tiling depth attachment. */
fun PhysicalDevice.findSupportedDepthFormat(): Format = stackPush().use { stack ->
    val properties = VkFormatProperties.malloc(stack)
    listOf(Format.D32_SFloat, Format.D32_SFloat_S8_UInt, Format.D24_UNorm_S8_UInt).firstOrNull { format ->
        vkGetPhysicalDeviceFormatProperties(handle, format.vk, properties)
        properties.optimalTilingFeatures() and VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT != 0
    } ?: throw VulkanException("No supported depth format")
}
