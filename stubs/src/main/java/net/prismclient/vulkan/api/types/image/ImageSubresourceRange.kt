// Stands in for the unavailable net.prismclient.vulkan wrapper library (subresource range; base mip and layer 0).
package net.prismclient.vulkan.api.types.image

import net.prismclient.vulkan.api.types.flags.ImageAspect

data class ImageSubresourceRange(val aspectMask: ImageAspect, val levelCount: Int, val layerCount: Int)
