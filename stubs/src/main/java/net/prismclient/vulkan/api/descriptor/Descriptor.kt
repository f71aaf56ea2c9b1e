// Stands in for the unavailable net.prismclient.vulkan wrapper library (descriptors and samplers).
package net.prismclient.vulkan.api.descriptor

import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.pipeline.ShaderStageFlags
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkDevice

enum class DescriptorType(val vk: Int) {
    CombinedImageSampler(VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER),
    UniformBuffer(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER),
}

enum class Filter(val vk: Int) { Linear(VK_FILTER_LINEAR), Nearest(VK_FILTER_NEAREST) }

enum class SamplerMipmapMode(val vk: Int) { Linear(VK_SAMPLER_MIPMAP_MODE_LINEAR), Nearest(VK_SAMPLER_MIPMAP_MODE_NEAREST) }

enum class SamplerAddressMode(val vk: Int) { ClampToEdge(VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE), Repeat(VK_SAMPLER_ADDRESS_MODE_REPEAT) }

class DescriptorPool internal constructor(internal val handle: Long)

data class DescriptorPoolSize(val type: DescriptorType, val descriptorCount: Int)

data class DescriptorPoolConfig(val maxSets: Int, val poolSizes: List<DescriptorPoolSize>)

class DescriptorSet internal constructor(internal val handle: Long)

class DescriptorSetLayout internal constructor(private val device: VkDevice, internal val handle: Long) {
    fun close() = vkDestroyDescriptorSetLayout(device, handle, null)
}

data class DescriptorSetLayoutBinding(
    val binding: Int,
    val descriptorType: DescriptorType,
    val shaderStageFlags: ShaderStageFlags,
    val descriptorCount: Int = 1,
)

data class DescriptorSetLayoutConfig(val bindings: List<DescriptorSetLayoutBinding>)

data class DescriptorSetAllocation(val layout: DescriptorSetLayout)

data class ImageDescriptorInfo(val imageView: ImageView, val imageLayout: ImageLayout, val sampler: Sampler)

sealed interface DescriptorSetWrite {
    /** Writes [images] from array element 0. */
    data class ImageWrite(val set: DescriptorSet, val binding: Int, val type: DescriptorType, val images: List<ImageDescriptorInfo>) : DescriptorSetWrite
}

class Sampler internal constructor(internal val handle: Long)

/** No anisotropy or compare, minLod 0. */
data class SamplerConfig(
    val magFilter: Filter,
    val minFilter: Filter,
    val mipmapMode: SamplerMipmapMode,
    val addressModeU: SamplerAddressMode,
    val addressModeV: SamplerAddressMode,
    val addressModeW: SamplerAddressMode,
    val maxLod: Float,
)
