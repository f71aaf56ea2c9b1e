/*
 * Moves pixel data between GraphiteImage objects, a staging buffer and the frame's main colour
 * image using Vulkan transfer commands. downloadTexture records a copy into an immediate command
 * buffer, submits it, waits for it, and then reads the staging buffer into host memory.
 * copyMainTarget and blitFramebuffer record into localCommandRecorder inside the current frame.
 * Each first ends rendering and then inserts layout barriers, and each reports every layout change
 * to Frame.updateColorLayout so that the next barrier on the main image starts from the right old
 * layout.
 */
package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.qol.localCommandRecorder
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.blitImage
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.BufferUsage
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Offset3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.ImageBlit
import net.prismclient.vulkan.api.types.transfer.ImageSubresourceLayers
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkBufferImageCopy

/**
 * Holds no state of its own; every layout it relies on is tracked by Frame or by the images
 * themselves.
 */
object ImageUtil {

    /**
     * Blocks until the GPU finishes, then writes mip 0, layer 0 of the image to
     * destinationPointer, which must have room for image.byteSize() bytes.
     */
    fun downloadTexture(image: GraphiteImage, destinationPointer: Long) {
        // A null pointer returns before any buffer is allocated or any command is recorded.
        if (destinationPointer == NULL) return

        // Create a staging buffer to read the image into
        val buffer = GraphiteGpuBuffer(BufferUsage.transferDestination)
        // The same size is used for the allocation and the later read, so the read never runs past
        // the staging buffer.
        val size = image.byteSize()
        buffer.allocate(size)

        val commands = ImmediateCommandBuffers.INSTANCE.getOrStartCommandBuffer()
        // With no recorder nothing has been recorded yet, so closing the staging buffer is the
        // only cleanup needed.
        val recorder = commands.recorder ?: run {
            buffer.close()
            return
        }

        // The image is left in TransferSourceOptimal after the call; nothing here moves it back.
        image.transitionTo(recorder, ImageLayout.TransferSourceOptimal, PipelineStageMask.Transfer, AccessMask.TransferRead)

        stackPush().use { stack ->
            val region = VkBufferImageCopy.calloc(1, stack)
            // Zero row length and image height tell Vulkan the texels are tightly packed, so a
            // 256x128 image lands as 128 rows of 256 texels each, back to back from offset 0.
            region[0]
                .bufferOffset(0L)
                .bufferRowLength(0)
                .bufferImageHeight(0)
                .imageSubresource {
                    // Only the colour aspect of the first mip level and the first array layer is
                    // copied.
                    it.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                    it.mipLevel(0)
                    it.baseArrayLayer(0)
                    it.layerCount(1)
                }
                .imageOffset { it.set(0, 0, 0) }
                .imageExtent { it.set(image.width, image.height, 1) }

            // This records into the same immediate command buffer as the transition above, so the
            // layout change comes before the copy.
            VK10.vkCmdCopyImageToBuffer(
                requireNotNull(commands.handle),
                RawHandles.image(image.apiImage()),
                VK10.VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                RawHandles.buffer(buffer.handle),
                region
            )
        }

        // The wait has to finish before the CPU read below; without it the read could see bytes
        // the GPU has not yet written.
        ImmediateCommandBuffers.INSTANCE.submitCommandsAndWait()

        // Read the data into the destination pointer provided
        buffer.read(destinationPointer, size)

        buffer.close()
    }

    fun generateMipmaps(image: GraphiteImage) {
        // Only moves the image to its read-only layout; no mip levels are generated here.
        image.readOnlyLayout()
    }

    // Copies the frame's main colour target into [destination], an image of its size and format, and leaves that readable.
    fun copyMainTarget(destination: GraphiteImage) {
        // Without a main colour image this is a no-op and rendering is not ended.
        val targetImage = Frame.currentMainColorImage ?: return
        // Vulkan forbids transfer commands inside an active rendering pass, so rendering must end
        // before the barrier and the blit.
        Frame.endRendering()
        localCommandRecorder.pipelineBarrier(
            barriers = listOf(
                ImageBarrier(
                    image = targetImage,
                    oldLayout = Frame.currentColorLayout,
                    newLayout = ImageLayout.TransferSourceOptimal,
                    sourceStageMask = PipelineStageMask.ColorAttachmentOutput,
                    destinationStageMask = PipelineStageMask.Transfer,
                    sourceAccessMask = AccessMask.ColorAttachmentWrite,
                    destinationAccessMask = AccessMask.TransferRead,
                    subresourceRange = ImageSubresourceRange(aspectMask = ImageAspect.color, levelCount = 1, layerCount = 1)
                )
            )
        )
        // The main image stays in TransferSourceOptimal after this method, and Frame must know
        // that for its next barrier.
        Frame.updateColorLayout(ImageLayout.TransferSourceOptimal)
        destination.transitionTo(localCommandRecorder, ImageLayout.TransferDestinationOptimal, PipelineStageMask.Transfer, AccessMask.TransferWrite)
        // The destination's size bounds both sides, so a 1920x1080 destination receives the
        // top-left 1920x1080 of the main target with no scaling.
        val extent = Offset3D(0, 0, 0) to Offset3D(destination.width, destination.height, 1)
        localCommandRecorder.blitImage(
            srcImage = targetImage,
            srcLayout = ImageLayout.TransferSourceOptimal,
            dstImage = destination.apiImage(),
            dstLayout = ImageLayout.TransferDestinationOptimal,
            regions = listOf(ImageBlit(ImageSubresourceLayers(ImageAspect.color), extent, ImageSubresourceLayers(ImageAspect.color), extent))
        )
        // Moves the destination to its read-only layout, so it can be read once the copy is done.
        destination.readOnlyLayout()
    }

    /**
     * Corner pairs mark each rectangle, and the blit scales when the two rectangles differ in
     * size; for example, source 0,0 to 64,64 into destination 0,0 to 128,128 doubles the image.
     * Swapping a pair's order, such as dstY0 = h and dstY1 = 0, flips the image along that axis.
     */
    fun blitFramebuffer(source: GraphiteImage, srcX0: Int, srcY0: Int, srcX1: Int, srcY1: Int, dstX0: Int, dstY0: Int, dstX1: Int, dstY1: Int) {
        // Outside recording there is no command recorder to write into, so the call does nothing.
        if (!GraphiteRenderer.isRecording()) return
        val targetImage = Frame.currentMainColorImage ?: return

        Frame.endRendering()
        source.transitionTo(localCommandRecorder, ImageLayout.TransferSourceOptimal, PipelineStageMask.Transfer, AccessMask.TransferRead)

        localCommandRecorder.pipelineBarrier(
            barriers = listOf(
                ImageBarrier(
                    image = targetImage,
                    oldLayout = Frame.currentColorLayout,
                    newLayout = ImageLayout.TransferDestinationOptimal,
                    sourceStageMask = when (Frame.currentColorLayout) {
                        // The wait stage comes from the tracked layout; after copyMainTarget, for
                        // instance, the layout is TransferSourceOptimal, so the barrier waits on
                        // the earlier Transfer stage.
                        ImageLayout.ColorAttachmentOptimal -> PipelineStageMask.ColorAttachmentOutput
                        ImageLayout.TransferSourceOptimal,
                        ImageLayout.TransferDestinationOptimal -> PipelineStageMask.Transfer
                        ImageLayout.PresentSource -> PipelineStageMask.BottomOfPipe
                        // A transition from Undefined has nothing earlier to wait on, and Vulkan
                        // may discard the old contents.
                        ImageLayout.Undefined -> PipelineStageMask.TopOfPipe
                        else -> PipelineStageMask.TopOfPipe
                    },
                    destinationStageMask = PipelineStageMask.Transfer,
                    sourceAccessMask = when (Frame.currentColorLayout) {
                        // Attachment reads and writes must both finish before the blit overwrites
                        // the image.
                        ImageLayout.ColorAttachmentOptimal -> AccessMask.ColorAttachmentRead + AccessMask.ColorAttachmentWrite
                        ImageLayout.TransferSourceOptimal -> AccessMask.TransferRead
                        ImageLayout.TransferDestinationOptimal -> AccessMask.TransferWrite
                        ImageLayout.PresentSource,
                        ImageLayout.Undefined -> AccessMask.None
                        else -> AccessMask.None
                    },
                    destinationAccessMask = AccessMask.TransferWrite,
                    subresourceRange = ImageSubresourceRange(
                        aspectMask = ImageAspect.color,
                        levelCount = 1,
                        layerCount = 1
                    )
                )
            )
        )
        // This is recorded before the blit so that Frame's view matches the layout the blit uses.
        Frame.updateColorLayout(ImageLayout.TransferDestinationOptimal)

        localCommandRecorder.blitImage(
            srcImage = source.apiImage(),
            srcLayout = ImageLayout.TransferSourceOptimal,
            dstImage = targetImage,
            dstLayout = ImageLayout.TransferDestinationOptimal,
            regions = listOf(
                ImageBlit(
                    srcSubresource = ImageSubresourceLayers(
                        aspectMask = ImageAspect.color
                    ),
                    srcOffsets = Offset3D(srcX0, srcY0, 0) to Offset3D(srcX1, srcY1, 1),
                    dstSubresource = ImageSubresourceLayers(
                        aspectMask = ImageAspect.color
                    ),
                    dstOffsets = Offset3D(dstX0, dstY0, 0) to Offset3D(dstX1, dstY1, 1)
                )
            )
        )

        // Returns the main image to ColorAttachmentOptimal and makes the blit's writes visible to
        // later colour attachment writes, so rendering can resume on it.
        localCommandRecorder.pipelineBarrier(
            barriers = listOf(
                ImageBarrier(
                    image = targetImage,
                    oldLayout = ImageLayout.TransferDestinationOptimal,
                    newLayout = ImageLayout.ColorAttachmentOptimal,
                    sourceStageMask = PipelineStageMask.Transfer,
                    destinationStageMask = PipelineStageMask.ColorAttachmentOutput,
                    sourceAccessMask = AccessMask.TransferWrite,
                    destinationAccessMask = AccessMask.ColorAttachmentWrite,
                    subresourceRange = ImageSubresourceRange(aspectMask = ImageAspect.color, levelCount = 1, layerCount = 1)
                )
            )
        )
        // Unlike copyMainTarget, this method leaves the main image ready for drawing again.
        Frame.updateColorLayout(ImageLayout.ColorAttachmentOptimal)
    }

}
