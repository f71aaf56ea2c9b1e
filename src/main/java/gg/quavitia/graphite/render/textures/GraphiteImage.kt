/*
 * Creates a 2D Vulkan image with one mip level and one layer, binds device-local memory to it, and
 * builds a view plus a sampler chosen by the builder's flag byte. The image layout is tracked on
 * the CPU in layout, which only transitionTo changes, so every barrier on this image must go
 * through it or the recorded old layout goes stale. An upload stages its bytes in a
 * GraphiteGpuBuffer, records a copy with no rendering scope open, and returns the image to
 * shader-read layout. The staging buffer then goes either to the frame or to
 * pendingImmediateUploads for a later drain. Instances come only from Builder.
 */
package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.qol.localCommandRecorder
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import java.nio.ByteBuffer
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.DeviceMemory
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageConfig
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.memory.ImageViewConfig
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.ImageType
import net.prismclient.vulkan.api.types.enum_.ImageViewType
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.ImageUsage
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Extent3D
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VK13
import org.lwjgl.vulkan.VkBufferImageCopy

/**
 * A sampled Vulkan image with its view, sampler and tracked layout.
 */
class GraphiteImage private constructor(
    val name: String,
    val width: Int,
    val height: Int,
    val format: Int,
    usage: Int,
    samplerFlags: Byte,
) {
    /**
     * Property initializers run in declaration order, so the image exists before its memory
     * requirements are queried below. formatFromVk throws NoSuchElementException for a format that
     * has no Format entry.
     */
    private val image: Image = GraphiteVK.device.createImage(
        ImageConfig(
            type = ImageType.TwoDimensional,
            format = formatFromVk(format),
            extent = Extent3D(width, height, 1),
            usage = ImageUsage(usage),
        ),
    )
    /**
     * The memory is sized from the image's own requirements, and its type must match the image's
     * type bits and be device-local. Pixel data reaches it only through the staging copies below.
     */
    private val memory: DeviceMemory = image.memoryRequirements().let { requirements ->
        GraphiteVK.device.allocateMemory(
            requirements.size,
            GraphiteVK.device.findMemoryType(
                requiredTypeBits = requirements.memoryTypeBits,
                requiredFlags = MemoryPropertyFlags.deviceLocal,
            ),
        )
    }
    /**
     * The aspect follows the format: the three depth formats listed in aspect() get depth (plus
     * stencil where present), and everything else gets colour. Every barrier on this image uses
     * this range.
     */
    private val range = ImageSubresourceRange(aspect(format), levelCount = 1, layerCount = 1)
    private val view: ImageView
    /**
     * The sampler is picked by the flag byte that Builder assembles from its linear-filtering and
     * clamp bits.
     */
    private val descriptorSampler: Sampler = SamplerManager.getTextureSampler(0, samplerFlags)
    /**
     * Layout starts as Undefined, so the first barrier uses no source access, since there are no
     * earlier contents to preserve.
     */
    private var layout = ImageLayout.Undefined

    /**
     * Vulkan needs the image bound to memory before a view is created on it, which is why view is
     * assigned here after bindMemory and not inline.
     */
    init {
        image.bindMemory(memory)
        view = GraphiteVK.device.createImageView(
            image,
            ImageViewConfig(type = ImageViewType.TwoDimensional, format = formatFromVk(format), subresourceRange = range),
        )
    }

    /**
     * These raw handles are read after the init block, so view already exists when they are taken.
     */
    val imageView: Long = RawHandles.imageView(view)
    val sampler: Long = RawHandles.sampler(descriptorSampler)

    /**
     * Returns the layout tracked on the CPU as its raw VkImageLayout value.
     */
    val currentLayout: Int
        get() = layout.vk

    fun descriptorImageView(): ImageView = view

    fun descriptorSampler(): Sampler = descriptorSampler

    fun apiImage(): Image = image

    // Four bytes per texel, as every image the mod creates is RGBA8.
    fun byteSize(): Int = width * height * 4

    /**
     * Records one barrier from the tracked layout to newLayout. The source side is broad (all
     * graphics stages plus transfer, and attachment and transfer writes) so that whichever earlier
     * writer ran is covered.
     */
    fun transitionTo(
        commandRecorder: CommandRecorder,
        newLayout: ImageLayout,
        dstStageMask: PipelineStageMask,
        dstAccessMask: AccessMask,
    ) {
        commandRecorder.pipelineBarrier(
            listOf(
                ImageBarrier(
                    image = image,
                    oldLayout = layout,
                    newLayout = newLayout,
                    sourceStageMask = PipelineStageMask.AllGraphics + PipelineStageMask.Transfer,
                    destinationStageMask = dstStageMask,
                    sourceAccessMask = if (layout == ImageLayout.Undefined) AccessMask.None
                        else AccessMask.ColorAttachmentWrite + AccessMask.DepthStencilAttachmentWrite + AccessMask.TransferWrite,
                    destinationAccessMask = dstAccessMask,
                    subresourceRange = range,
                ),
            ),
        )
        // The tracked layout changes when the barrier is recorded, so later barriers on this image
        // assume they execute after this one.
        layout = newLayout
    }

    /**
     * Skips recording anything when the image is already in shader-read layout, which is the case
     * right after uploadSubTextureAsync.
     */
    fun readOnlyLayout() {
        if (layout == ImageLayout.ShaderReadOnlyOptimal) return
        recordOutsideRendering { recorder -> toShaderRead(recorder) }
    }

    /**
     * The parameters mirror GL unpack state. An unpackRowLength of 0 means rows are width texels
     * long, and the skip values move the copy's start within buffer.
     */
    fun uploadSubTextureAsync(
        mipLevel: Int,
        width: Int,
        height: Int,
        xOffset: Int,
        yOffset: Int,
        unpackSkipRows: Int,
        unpackSkipPixels: Int,
        unpackRowLength: Int,
        buffer: ByteBuffer,
    ) {
        // The staging buffer is sized to buffer.remaining() bytes.
        val staging = GraphiteGpuBuffer(VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT, buffer.remaining().toLong())
        staging.upload(buffer, buffer.remaining())
        // When no row length is given, rows are treated as tightly packed at width texels.
        val rowLength = if (unpackRowLength > 0) unpackRowLength else width
        recordOutsideRendering { recorder ->
            transitionTo(recorder, ImageLayout.TransferDestinationOptimal, PipelineStageMask.Transfer, AccessMask.TransferWrite)
            // The byte offset assumes 4 bytes per texel. With rowLength 16, 2 skipped rows and 3
            // skipped pixels it is (2*16+3)*4 = 140. A bufferImageHeight of 0 means rows are
            // stacked by the extent's height.
            MemoryStack.stackPush().use { stack ->
                val region = VkBufferImageCopy.calloc(1, stack)
                    .bufferOffset((unpackSkipRows.toLong() * rowLength + unpackSkipPixels) * 4)
                    .bufferRowLength(rowLength)
                    .bufferImageHeight(0)
                    .imageSubresource { it.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(mipLevel).baseArrayLayer(0).layerCount(1) }
                    .imageOffset { it.set(xOffset, yOffset, 0) }
                    .imageExtent { it.set(width, height, 1) }
                // The layout passed here must be the transfer-destination layout that transitionTo
                // set just above.
                VK10.vkCmdCopyBufferToImage(
                    recorder.commandBuffer.handle,
                    RawHandles.buffer(staging.handle),
                    RawHandles.image(image),
                    VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    region,
                )
            }
            // Ends in shader-read layout, so the image can be sampled straight after the upload.
            toShaderRead(recorder)
        }
        // In a frame the copy is in the frame's commands, so the staging buffer lives until that frame completes.
        if (Frame.isRecording) Frame.deferUploadRelease(staging) else pendingImmediateUploads += staging
    }

    /**
     * Destruction is handed to Frame.deferResourceRelease instead of happening at once, and it
     * closes in the reverse order of creation: view, then image, then memory.
     */
    fun free() {
        Frame.deferResourceRelease {
            view.close()
            image.close()
            memory.close()
        }
    }

    private fun toShaderRead(recorder: CommandRecorder) = transitionTo(
        recorder,
        ImageLayout.ShaderReadOnlyOptimal,
        PipelineStageMask.AllGraphics,
        AccessMask(VK13.VK_ACCESS_2_SHADER_READ_BIT),
    )

    // Records on the immediate command buffer (the frame's while one is recording) with no rendering scope open.
    private fun recordOutsideRendering(record: (CommandRecorder) -> Unit) {
        // The command buffer is obtained before ending rendering, so the barrier and copy commands
        // have somewhere to go.
        val commands = ImmediateCommandBuffers.INSTANCE.getOrStartCommandBuffer()
        // The generation is read before endRendering. If it differs after recording, rendering is
        // restarted with ensureRendering; if it is unchanged, no scope is reopened.
        val generation = Frame.currentRenderingGeneration
        Frame.endRendering()
        // When the command buffer has no recorder of its own, localCommandRecorder is used
        // instead.
        record(commands.recorder ?: localCommandRecorder)
        if (Frame.currentRenderingGeneration != generation) Frame.ensureRendering()
    }

    /**
     * The defaults are RGBA8 format, sampled-only usage, no sampler flags and an empty name.
     */
    class Builder(private val width: Int, private val height: Int) {
        private var format = VK10.VK_FORMAT_R8G8B8A8_UNORM
        private var usage = VK10.VK_IMAGE_USAGE_SAMPLED_BIT
        private var flags = 0
        private var name = ""

        fun setFormat(format: Int) = apply { this.format = format }

        fun setUsage(usage: Int) = apply { this.usage = usage }

        fun setLinearFiltering(linear: Boolean) = apply { setFlag(SamplerManager.LINEAR_FILTERING_BIT, linear) }

        fun setClamp(clamp: Boolean) = apply { setFlag(SamplerManager.CLAMP_BIT, clamp) }

        fun setName(name: String) = apply { this.name = name }

        fun createVulkanImage(): GraphiteImage = GraphiteImage(name, width, height, format, usage, flags.toByte())

        /**
         * Sets or clears one bit of the flags, which are kept as an Int and narrowed to a byte
         * only in createVulkanImage.
         */
        private fun setFlag(bit: Byte, on: Boolean) {
            flags = if (on) flags or bit.toInt() else flags and bit.toInt().inv()
        }
    }

    companion object {
        /**
         * Holds the staging buffers of uploads made while no frame was recording. It is shared by
         * every image and keeps them until drainPendingImmediateUploads is called.
         */
        private val pendingImmediateUploads = mutableListOf<GraphiteGpuBuffer>()

        fun builder(width: Int, height: Int): Builder = Builder(width, height)

        /**
         * Does a linear scan over all Format entries and throws NoSuchElementException when no
         * entry has this vk value.
         */
        fun formatFromVk(vkFormat: Int): Format = Format.entries.first { it.vk == vkFormat }

        /**
         * Returns a copy and then clears the list, so each staging buffer is handed out exactly
         * once.
         */
        fun drainPendingImmediateUploads(): List<GraphiteGpuBuffer> =
            pendingImmediateUploads.toList().also { pendingImmediateUploads.clear() }

        /**
         * Only these three formats get non-colour aspects; every other format is treated as
         * colour.
         */
        private fun aspect(format: Int): ImageAspect = when (format) {
            VK10.VK_FORMAT_D32_SFLOAT -> ImageAspect.depth
            VK10.VK_FORMAT_D24_UNORM_S8_UINT, VK10.VK_FORMAT_D32_SFLOAT_S8_UINT -> ImageAspect.depth + ImageAspect.stencil
            else -> ImageAspect.color
        }
    }
}
