// Stands in for the unavailable net.prismclient.vulkan wrapper library (dynamic rendering info).
package net.prismclient.vulkan.api.rendering

import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.types.clear.ClearValue
import net.prismclient.vulkan.api.types.enum_.AttachmentLoadOperation
import net.prismclient.vulkan.api.types.enum_.AttachmentStoreOperation
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.geometry.Rect2D

data class RenderingAttachmentInfo(
    val imageView: ImageView,
    val imageLayout: ImageLayout,
    val loadOperation: AttachmentLoadOperation,
    val storeOperation: AttachmentStoreOperation,
    val clearValue: ClearValue?,
)

/** One layer, no stencil attachment. */
data class RenderingInfo(val renderArea: Rect2D, val colorAttachments: List<RenderingAttachmentInfo>, val depthAttachment: RenderingAttachmentInfo?)
