// Stands in for the unavailable net.prismclient.vulkan wrapper library (blit regions).
package net.prismclient.vulkan.api.types.transfer

import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.geometry.Offset3D

/** Mip level 0, array layer 0, one layer. */
data class ImageSubresourceLayers(val aspectMask: ImageAspect)

data class ImageBlit(
    val srcSubresource: ImageSubresourceLayers,
    val srcOffsets: Pair<Offset3D, Offset3D>,
    val dstSubresource: ImageSubresourceLayers,
    val dstOffsets: Pair<Offset3D, Offset3D>,
)
