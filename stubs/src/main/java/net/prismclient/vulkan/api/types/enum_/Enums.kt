// Stands in for the unavailable net.prismclient.vulkan wrapper library (enums over Vk* values).
package net.prismclient.vulkan.api.types.enum_

import org.lwjgl.vulkan.EXTIndexTypeUint8.VK_INDEX_TYPE_UINT8_EXT
import org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
import org.lwjgl.vulkan.VK10.*

enum class Format(val vk: Int) {
    Undefined(VK_FORMAT_UNDEFINED),
    R8G8B8A8_UNorm(VK_FORMAT_R8G8B8A8_UNORM),
    B8G8R8A8_UNorm(VK_FORMAT_B8G8R8A8_UNORM),
    R8G8B8A8_SNorm(VK_FORMAT_R8G8B8A8_SNORM),
    R8G8B8A8_SInt(VK_FORMAT_R8G8B8A8_SINT),
    R16G16_SInt(VK_FORMAT_R16G16_SINT),
    R16G16_UInt(VK_FORMAT_R16G16_UINT),
    R16G16B16A16_SInt(VK_FORMAT_R16G16B16A16_SINT),
    R32_UInt(VK_FORMAT_R32_UINT),
    R32G32_SFloat(VK_FORMAT_R32G32_SFLOAT),
    R32G32B32_SFloat(VK_FORMAT_R32G32B32_SFLOAT),
    D32_SFloat(VK_FORMAT_D32_SFLOAT),
    D24_UNorm_S8_UInt(VK_FORMAT_D24_UNORM_S8_UINT),
    D32_SFloat_S8_UInt(VK_FORMAT_D32_SFLOAT_S8_UINT),
}

enum class ImageLayout(val vk: Int) {
    Undefined(VK_IMAGE_LAYOUT_UNDEFINED),
    ColorAttachmentOptimal(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL),
    DepthStencilAttachmentOptimal(VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL),
    TransferSourceOptimal(VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL),
    TransferDestinationOptimal(VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL),
    PresentSource(VK_IMAGE_LAYOUT_PRESENT_SRC_KHR),
    ShaderReadOnlyOptimal(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL),
}

enum class IndexType(val vk: Int) {
    UnsignedShort(VK_INDEX_TYPE_UINT16),
    UnsignedInt(VK_INDEX_TYPE_UINT32),
    UnsignedByte(VK_INDEX_TYPE_UINT8_EXT),
}

enum class ImageType(val vk: Int) { TwoDimensional(VK_IMAGE_TYPE_2D) }

enum class ImageViewType(val vk: Int) { TwoDimensional(VK_IMAGE_VIEW_TYPE_2D) }

enum class AttachmentLoadOperation(val vk: Int) { Load(VK_ATTACHMENT_LOAD_OP_LOAD), Clear(VK_ATTACHMENT_LOAD_OP_CLEAR) }

enum class AttachmentStoreOperation(val vk: Int) { Store(VK_ATTACHMENT_STORE_OP_STORE) }
