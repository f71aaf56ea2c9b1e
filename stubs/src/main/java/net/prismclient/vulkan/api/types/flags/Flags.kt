// Stands in for the unavailable net.prismclient.vulkan wrapper library (flag sets over Vk*FlagBits).
package net.prismclient.vulkan.api.types.flags

import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK13.*

@JvmInline
value class ImageAspect(val value: Int) {
    operator fun plus(other: ImageAspect) = ImageAspect(value or other.value)

    companion object {
        val color = ImageAspect(VK_IMAGE_ASPECT_COLOR_BIT)
        val depth = ImageAspect(VK_IMAGE_ASPECT_DEPTH_BIT)
        val stencil = ImageAspect(VK_IMAGE_ASPECT_STENCIL_BIT)
    }
}

@JvmInline
value class ImageUsage(val value: Int) {
    operator fun plus(other: ImageUsage) = ImageUsage(value or other.value)

    companion object {
        val colorAttachment = ImageUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
        val sampled = ImageUsage(VK_IMAGE_USAGE_SAMPLED_BIT)
        val transferSource = ImageUsage(VK_IMAGE_USAGE_TRANSFER_SRC_BIT)
        val transferDestination = ImageUsage(VK_IMAGE_USAGE_TRANSFER_DST_BIT)
        val depthStencilAttachment = ImageUsage(VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT)
    }
}

@JvmInline
value class MemoryPropertyFlags(val value: Int) {
    operator fun plus(other: MemoryPropertyFlags) = MemoryPropertyFlags(value or other.value)

    companion object {
        val none = MemoryPropertyFlags(0)
        val deviceLocal = MemoryPropertyFlags(VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT)
        val hostVisible = MemoryPropertyFlags(VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT)
        val hostCoherent = MemoryPropertyFlags(VK_MEMORY_PROPERTY_HOST_COHERENT_BIT)
        val hostCached = MemoryPropertyFlags(VK_MEMORY_PROPERTY_HOST_CACHED_BIT)
    }
}

@JvmInline
value class QueueCapability(val value: Int) {
    operator fun contains(other: QueueCapability) = value and other.value == other.value

    companion object {
        val graphics = QueueCapability(VK_QUEUE_GRAPHICS_BIT)
        val transfer = QueueCapability(VK_QUEUE_TRANSFER_BIT)
    }
}

/** Plain VkBufferUsageFlags ints: the project's buffers take `usage: Int`. */
object BufferUsage {
    const val vertexBuffer = VK_BUFFER_USAGE_VERTEX_BUFFER_BIT
    const val indexBuffer = VK_BUFFER_USAGE_INDEX_BUFFER_BIT
    const val transferDestination = VK_BUFFER_USAGE_TRANSFER_DST_BIT
}

@JvmInline
value class CommandPoolFlags(val value: Int) {
    operator fun plus(other: CommandPoolFlags) = CommandPoolFlags(value or other.value)

    companion object {
        val resetCommandBuffer = CommandPoolFlags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
        val transient = CommandPoolFlags(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT)
    }
}

/** VkPipelineStageFlags2 (synchronization2). */
@JvmInline
value class PipelineStageMask(val value: Long) {
    operator fun plus(other: PipelineStageMask) = PipelineStageMask(value or other.value)

    companion object {
        val TopOfPipe = PipelineStageMask(VK_PIPELINE_STAGE_2_TOP_OF_PIPE_BIT)
        val EarlyFragmentTests = PipelineStageMask(VK_PIPELINE_STAGE_2_EARLY_FRAGMENT_TESTS_BIT)
        val LateFragmentTests = PipelineStageMask(VK_PIPELINE_STAGE_2_LATE_FRAGMENT_TESTS_BIT)
        val ColorAttachmentOutput = PipelineStageMask(VK_PIPELINE_STAGE_2_COLOR_ATTACHMENT_OUTPUT_BIT)
        val Transfer = PipelineStageMask(VK_PIPELINE_STAGE_2_ALL_TRANSFER_BIT)
        val BottomOfPipe = PipelineStageMask(VK_PIPELINE_STAGE_2_BOTTOM_OF_PIPE_BIT)
        val AllGraphics = PipelineStageMask(VK_PIPELINE_STAGE_2_ALL_GRAPHICS_BIT)
    }
}

/** VkAccessFlags2 (synchronization2). */
@JvmInline
value class AccessMask(val value: Long) {
    operator fun plus(other: AccessMask) = AccessMask(value or other.value)

    companion object {
        val None = AccessMask(VK_ACCESS_2_NONE)
        val ColorAttachmentRead = AccessMask(VK_ACCESS_2_COLOR_ATTACHMENT_READ_BIT)
        val ColorAttachmentWrite = AccessMask(VK_ACCESS_2_COLOR_ATTACHMENT_WRITE_BIT)
        val DepthStencilAttachmentRead = AccessMask(VK_ACCESS_2_DEPTH_STENCIL_ATTACHMENT_READ_BIT)
        val DepthStencilAttachmentWrite = AccessMask(VK_ACCESS_2_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT)
        val TransferRead = AccessMask(VK_ACCESS_2_TRANSFER_READ_BIT)
        val TransferWrite = AccessMask(VK_ACCESS_2_TRANSFER_WRITE_BIT)
    }
}
