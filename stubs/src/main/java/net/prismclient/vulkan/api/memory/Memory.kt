// Stands in for the unavailable net.prismclient.vulkan wrapper library (images, buffers, device memory).
package net.prismclient.vulkan.api.memory

import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.system.MemoryUtil.memByteBuffer
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkMemoryRequirements
import java.nio.ByteBuffer

class MemoryRequirements(val size: Long, val memoryTypeBits: Int)

/** One mip level, one layer, one sample, optimal tiling, exclusive, initially undefined. */
data class ImageConfig(val type: ImageType, val format: Format, val extent: Extent3D, val usage: ImageUsage)

data class ImageViewConfig(val type: ImageViewType, val format: Format, val subresourceRange: ImageSubresourceRange)

data class BufferConfig(val size: Long, val usage: Int)

open class Image internal constructor(internal val device: VkDevice, internal val handle: Long) {
    fun memoryRequirements(): MemoryRequirements = stackPush().use { stack ->
        val requirements = VkMemoryRequirements.malloc(stack)
        vkGetImageMemoryRequirements(device, handle, requirements)
        MemoryRequirements(requirements.size(), requirements.memoryTypeBits())
    }

    fun bindMemory(memory: DeviceMemory) {
        checkVulkanResult(vkBindImageMemory(device, handle, memory.handle, 0L), "vkBindImageMemory")
    }

    fun close() = vkDestroyImage(device, handle, null)
}

class ImageView internal constructor(private val device: VkDevice, internal val handle: Long) {
    fun close() = vkDestroyImageView(device, handle, null)
}

class Buffer internal constructor(private val device: VkDevice, internal val handle: Long) {
    fun memoryRequirements(): MemoryRequirements = stackPush().use { stack ->
        val requirements = VkMemoryRequirements.malloc(stack)
        vkGetBufferMemoryRequirements(device, handle, requirements)
        MemoryRequirements(requirements.size(), requirements.memoryTypeBits())
    }

    fun bindMemory(memory: DeviceMemory) {
        checkVulkanResult(vkBindBufferMemory(device, handle, memory.handle, 0L), "vkBindBufferMemory")
    }

    fun close() = vkDestroyBuffer(device, handle, null)
}

class DeviceMemory internal constructor(private val device: VkDevice, internal val handle: Long) {
    private var persistent: ByteBuffer? = null
    private var persistentOffset = 0L

    /** Maps the range until [close]. */
    fun mapPersistent(offset: Long, size: Long): ByteBuffer {
        val mapped = mapRange(offset, size)
        persistent = mapped
        persistentOffset = offset
        return mapped
    }

    /** Runs [block] on the range, through the persistent mapping when there is one. */
    fun map(offset: Long, size: Long, block: (ByteBuffer) -> Unit) {
        val mapped = persistent
        if (mapped != null) {
            val start = (offset - persistentOffset).toInt()
            block(mapped.duplicate().position(start).limit(start + size.toInt()).slice())
            return
        }
        try {
            block(mapRange(offset, size))
        } finally {
            vkUnmapMemory(device, handle)
        }
    }

    fun close() {
        persistent = null
        vkFreeMemory(device, handle, null)
    }

    private fun mapRange(offset: Long, size: Long): ByteBuffer = stackPush().use { stack ->
        val pointer = stack.mallocPointer(1)
        checkVulkanResult(vkMapMemory(device, handle, offset, size, 0, pointer), "vkMapMemory")
        memByteBuffer(pointer[0], size.toInt())
    }
}
