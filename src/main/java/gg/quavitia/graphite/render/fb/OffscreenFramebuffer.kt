package gg.quavitia.graphite.render.fb

import gg.quavitia.graphite.render.textures.GraphiteImage

/**
 * Off-screen render target backed by a color + optional depth Graphite image pair.
 */
class OffscreenFramebuffer(
    val colorAttachment: GraphiteImage,
    val depthAttachment: GraphiteImage?,
) {
    val width: Int get() = colorAttachment.width
    val height: Int get() = colorAttachment.height

    fun cleanUp(freeAttachments: Boolean) {
        if (freeAttachments) {
            colorAttachment.free()
            depthAttachment?.free()
        }
    }
}
