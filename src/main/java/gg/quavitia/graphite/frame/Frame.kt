/*
 * Drives per-frame Vulkan recording and presentation for the swapchain and a shared depth image,
 * and can redirect draws into offscreen framebuffers. begin waits on a rotating frame slot,
 * acquires an image and starts that slot's command buffer. clearAttachments, ensureRendering and
 * beginFramebufferRendering then open dynamic rendering scopes, recording layout barriers and
 * tracking each image's layout. endAndSubmit moves the image to present layout, submits and
 * presents. All state lives in this singleton and is shared with callers through
 * localCommandRecorder, and calls must run in the order begin, rendering and state calls, then
 * endAndSubmit; outside that window most methods record nothing.
 */
package gg.quavitia.graphite.frame

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.memory.MemoryManager
import gg.quavitia.graphite.qol.colorSubresourceRange
import gg.quavitia.graphite.qol.commandPool
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.qol.graphicsQueue
import gg.quavitia.graphite.qol.localCommandRecorder
import gg.quavitia.graphite.qol.presentQueue
import gg.quavitia.graphite.qol.swapchain
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import gg.quavitia.graphite.render.imr.ImmediateCommandBuffers
import gg.quavitia.graphite.render.textures.GraphiteImage
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.ImageBarrier
import net.prismclient.vulkan.api.command.pipelineBarrier
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.device.QueueSubmission
import net.prismclient.vulkan.api.device.submit
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.ImageView
import net.prismclient.vulkan.api.presentation.AcquiredSwapchainImage
import net.prismclient.vulkan.api.presentation.Swapchain
import net.prismclient.vulkan.api.presentation.SwapchainImage
import net.prismclient.vulkan.api.presentation.present
import net.prismclient.vulkan.api.rendering.RenderingAttachmentInfo
import net.prismclient.vulkan.api.rendering.RenderingInfo
import net.prismclient.vulkan.api.sync.BinarySemaphore
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.SemaphoreSignal
import net.prismclient.vulkan.api.sync.SemaphoreWait
import net.prismclient.vulkan.api.types.clear.ClearColorValue
import net.prismclient.vulkan.api.types.clear.ClearDepthStencilValue
import net.prismclient.vulkan.api.types.clear.ClearValue
import net.prismclient.vulkan.api.types.enum_.AttachmentLoadOperation
import net.prismclient.vulkan.api.types.enum_.AttachmentStoreOperation
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Extent2D
import net.prismclient.vulkan.api.types.geometry.Offset2D
import net.prismclient.vulkan.api.types.geometry.Rect2D
import net.prismclient.vulkan.api.types.geometry.Viewport
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import org.lwjgl.opengl.Display
import org.lwjgl.vulkan.KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR
import org.lwjgl.vulkan.KHRSwapchain.VK_SUBOPTIMAL_KHR
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_UNDEFINED
import kotlin.math.max

/**
 * Singleton holding all synchronization, layout and dynamic-state tracking for the frame being
 * recorded. It has no locking, so its fields stay consistent only when every call comes from one
 * thread.
 */
object Frame {
    /**
     * What begin captured for the frame now recording: the acquired image, the slot whose fence
     * guards it, and that slot's command buffer. It is non-null only between a successful begin
     * and endAndSubmit or a swapchain recreation.
     */
    private data class ActiveFrame(
        val acquired: AcquiredSwapchainImage,
        val frameResources: FrameResources,
        val commandBuffer: CommandBuffer,
    )

    /** Identifies the attachment set currently receiving recorded draws. */
    private sealed interface RenderTarget {
        /**
         * The acquired swapchain image as color, plus GraphiteVK's shared depth image view as
         * depth.
         */
        data object Main : RenderTarget

        /**
         * Being a data class, two Offscreen values are equal when their framebuffers are equal,
         * which is how beginRendering tells that the requested target is already the active one.
         */
        data class Offscreen(
            val framebuffer: OffscreenFramebuffer,
        ) : RenderTarget
    }

    /**
     * Last known layout of each swapchain image, indexed by acquired image index. Every entry
     * starts at Undefined, so the first use of each image transitions from Undefined.
     */
    private var imageLayouts = MutableList(swapchain.images.size) { ImageLayout.Undefined }
    /**
     * Layout recorded by updateColorLayout for non-main targets, and reported by
     * currentColorLayout while an offscreen target is selected.
     */
    private var colorLayout = ImageLayout.Undefined
    /**
     * Tracked layout of GraphiteVK.depthImage. There is one entry for all swapchain images,
     * because they share this depth image.
     */
    private var depthLayout = ImageLayout.Undefined
    private var colorInitialized = false
    private var depthInitialized = false
    /**
     * One slot per swapchain image, and at least one. currentFrameResourceIndex rotates through
     * the slots.
     */
    private var frameResources: List<FrameResources> = createFrameResources(frameResourceCount())
    /**
     * Indexed by swapchain image index, not by frame slot, because each present waits on the
     * semaphore that the submission signalled for that image.
     */
    private var renderFinishedSemaphores: List<BinarySemaphore> = createRenderFinishedSemaphores(swapchain.images.size)
    /**
     * Fence of the slot that last submitted work for each image index, or null until that image is
     * first acquired.
     */
    private var imagesInFlight = MutableList<Fence?>(swapchain.images.size) { null }
    private var currentFrameResourceIndex = 0
    private var activeFrame: ActiveFrame? = null
    /**
     * True while a vkCmdBeginRendering scope is open on the current command buffer.
     */
    private var renderingActive: Boolean = false
    /**
     * Target that the next beginRendering opens. begin and swapchain recreation reset it to Main.
     */
    private var requestedRenderTarget: RenderTarget = RenderTarget.Main
    /**
     * Target of the open rendering scope, or null when no scope is open.
     */
    private var activeRenderTarget: RenderTarget? = null
    /**
     * Incremented each time a scope begins or ends. Dynamic state recorded under an older value
     * counts as not applied. The applied fields use -1 to force a re-emit, because this counter
     * never goes below 0.
     */
    private var renderingGeneration: Long = 0L
    /**
     * The viewport callers asked for. It is kept even when nothing is recording, so
     * applyViewportAndScissor can emit it later.
     */
    private var currentViewport: Viewport = defaultViewport()
    private var currentScissor: Rect2D = defaultScissor()
    private var appliedViewportGeneration: Long = -1L
    private var appliedScissorGeneration: Long = -1L
    /**
     * Generation and values of the last recorded depth bias. setDepthBias compares against them to
     * skip redundant commands.
     */
    private var appliedDepthBiasGeneration: Long = -1L
    private var appliedDepthBiasConstant: Float = 0.0f
    private var appliedDepthBiasSlope: Float = 0.0f

    val isRecording: Boolean
        get() = activeFrame != null

    val currentCommandBuffer: CommandBuffer?
        get() = activeFrame?.commandBuffer

    val currentImageIndex: Int?
        get() = activeFrame?.acquired?.index

    val currentRenderingGeneration: Long
        get() = renderingGeneration

    /**
     * For Main with no active frame, this falls back to the first swapchain image's view. It is
     * null only if the swapchain has no images.
     */
    val currentColorViewHandle: Long?
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> activeFrame?.acquired?.image?.view?.let { RawHandles.imageView(it) } ?: GraphiteVK.swapchain.images.firstOrNull()?.view?.let { RawHandles.imageView(it) }
            is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.imageView
        }

    val currentColorLayout: ImageLayout
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            // Reads the per-image table, and gives Undefined when no frame is active.
            RenderTarget.Main -> currentMainColorLayout()
            is RenderTarget.Offscreen -> colorLayout
        }

    val currentMainColorImage: SwapchainImage?
        get() = activeFrame?.acquired?.image

    val currentColorFormat: Format
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> GraphiteVK.swapchain.format.format
            is RenderTarget.Offscreen -> GraphiteImage.formatFromVk(target.framebuffer.colorAttachment.format)
        }

    /**
     * Gives Format.Undefined when the offscreen framebuffer has no depth attachment.
     */
    val currentDepthFormat: Format
        get() = when (val target = activeRenderTarget ?: requestedRenderTarget) {
            RenderTarget.Main -> GraphiteVK.depthFormat
            is RenderTarget.Offscreen -> target.framebuffer.depthAttachment
                ?.let { GraphiteImage.formatFromVk(it.format) }
                ?: Format.Undefined
        }

    /**
     * Start recording a fresh frame. Handles swapchain recreation if acquiring an
     * image reports out-of-date or the window was resized between frames.
     */
    fun begin() {
        // A second begin while a frame is recording is ignored, so the frame in progress keeps its
        // command buffer.
        if (activeFrame != null) return

        // After a resize, the swapchain is replaced before any image is acquired, so the acquire
        // uses the new extent.
        if (Display.wasResized()) {
            recreateSwapchain()
        }

        // A zero-sized surface produces no frame. isRecording stays false, so drawing calls record
        // nothing until a later begin sees a real extent.
        if (swapchain.extent.width <= 0 || swapchain.extent.height <= 0) {
            activeFrame = null
            return
        }

        // Waiting on the slot's fence proves the GPU finished this slot's previous submission.
        // After that, its command buffer can be reset and resources deferred during that frame can
        // be closed. Fences are created signaled, so the first wait on each slot returns
        // immediately.
        val currentFrameResources = frameResources[currentFrameResourceIndex].apply {
            inFlightFence.wait()
            releaseCompletedUploads()
        }
        // Runs after the fence wait, so it happens only once the GPU has finished this slot's
        // previous frame.
        MemoryManager.flushPendingFrees()

        // The acquire signals this slot's imageAvailableSemaphore, and endAndSubmit makes its
        // submission wait on that semaphore.
        val acquired = try {
            swapchain.acquireNextImage(currentFrameResources.imageAvailableSemaphore)
        } catch (e: VulkanResultException) {
            // When the swapchain is out of date, it is recreated and this frame is skipped, so the
            // caller sees isRecording false. Any other result code propagates.
            if (e.resultCode == VK_ERROR_OUT_OF_DATE_KHR) {
                recreateSwapchain()
                activeFrame = null
                return
            }
            throw e
        }

        // The acquired image may still be in use by another slot's submission, so that slot's
        // fence is waited on before recording into the image. The identity check skips waiting
        // again on the fence already waited on above.
        imagesInFlight[acquired.index]?.let {
            if (it !== currentFrameResources.inFlightFence) {
                it.wait()
            }
        }
        imagesInFlight[acquired.index] = currentFrameResources.inFlightFence

        // Resetting the buffer is allowed only because the fence wait above proved it is no longer
        // pending.
        currentFrameResources.commandBuffer.reset()
        // Every other recording method in this object goes through localCommandRecorder.
        localCommandRecorder = currentFrameResources.commandBuffer.begin()

        activeFrame = ActiveFrame(
            acquired = acquired,
            frameResources = currentFrameResources,
            commandBuffer = currentFrameResources.commandBuffer,
        )
        // Each frame starts on the main target with no scope open. Setting the applied generations
        // to -1 forces viewport, scissor and depth bias to be emitted again, since dynamic state
        // does not carry over between command buffers.
        requestedRenderTarget = RenderTarget.Main
        activeRenderTarget = null
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        // Viewport and scissor go back to the full swapchain extent, so values from the previous
        // frame are not reused.
        resetViewport()
        resetScissor()
    }

    /**
     * Begin rendering on the requested target, optionally clearing the color and/or
     * depth attachments, and leave it active for subsequent draws.
     */
    fun clearAttachments(
        clearColor: Boolean,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float,
        clearDepth: Boolean,
        depth: Float,
    ) {
        // Each flag picks Clear or Load, and the clear values are dropped when their flag is
        // false. For example, clearAttachments(true, 0, 0, 0, 1, false, 1f) clears color to opaque
        // black and keeps the existing depth.
        beginRendering(
            colorLoadOperation = if (clearColor) AttachmentLoadOperation.Clear else AttachmentLoadOperation.Load,
            colorClearValue = if (clearColor) ClearValue.Color(ClearColorValue(red, green, blue, alpha)) else null,
            depthLoadOperation = if (clearDepth) AttachmentLoadOperation.Clear else AttachmentLoadOperation.Load,
            depthClearValue = if (clearDepth) ClearValue.DepthStencil(ClearDepthStencilValue(depth)) else null,
        )
    }

    /**
     * Ensure draw commands are recorded against the main swapchain attachments
     * without clearing them.
     */
    fun ensureMainRendering() {
        // Switches back to the swapchain target. If an offscreen scope is open, beginRendering
        // ends it first.
        requestedRenderTarget = RenderTarget.Main
        ensureRendering()
    }

    /** Ensure draw commands are recorded against the requested attachment set. */
    fun ensureRendering() {
        // Uses Load for both attachments, so if the requested target already has an open scope,
        // nothing is recorded.
        beginRendering(
            colorLoadOperation = AttachmentLoadOperation.Load,
            colorClearValue = null,
            depthLoadOperation = AttachmentLoadOperation.Load,
            depthClearValue = null,
        )
    }

    /**
     * Begin dynamic rendering against an offscreen framebuffer instead of the current swapchain image.
     *
     * The main swapchain layout state is left untouched. Offscreen transitions are
     * recorded on the active command buffer and their layouts are tracked by
     * [GraphiteImage].
     */
    fun beginFramebufferRendering(framebuffer: OffscreenFramebuffer) {
        // The framebuffer's attachments are transitioned inside beginRendering, only after any
        // open scope on another target has ended.
        requestedRenderTarget = RenderTarget.Offscreen(framebuffer)
        ensureRendering()
    }

    /** End the active rendering scope, if any. */
    fun endRendering() {
        // Without an open scope this does nothing, so repeated calls, or calls outside a frame,
        // record nothing.
        if (!isRecording || !renderingActive) return

        localCommandRecorder.endRendering()
        renderingActive = false
        activeRenderTarget = null
        // The generation is bumped so that state set inside the ended scope is emitted again for
        // the next scope.
        renderingGeneration += 1
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
    }

    fun setLineWidth(width: Float) {
        if (isRecording) {
            // Recorded directly through LWJGL on the raw handle and not tracked, so a new frame or
            // scope does not restore it.
            VK10.vkCmdSetLineWidth(localCommandRecorder.commandBuffer.handle, width)
        }
    }

    fun setDepthBias(constant: Float, slope: Float) {
        if (!isRecording) return
        // Skips the call when the same constant and slope were already recorded in the current
        // rendering generation.
        if (
            appliedDepthBiasGeneration == renderingGeneration &&
            appliedDepthBiasConstant == constant &&
            appliedDepthBiasSlope == slope
        ) {
            return
        }

        // The middle argument is the depth bias clamp. It is fixed at 0, which Vulkan treats as no
        // clamping.
        VK10.vkCmdSetDepthBias(localCommandRecorder.commandBuffer.handle, constant, 0.0f, slope)
        appliedDepthBiasGeneration = renderingGeneration
        appliedDepthBiasConstant = constant
        appliedDepthBiasSlope = slope
    }

    fun setViewport(x: Int, y: Int, width: Int, height: Int) {
        // Turns a bottom-left-origin rectangle into a Vulkan viewport with negative height, which
        // flips Y. For example, (10, 20, 100, 50) gives x=10, y=70, width=100, height=-50.
        currentViewport = Viewport(
            x = x.toFloat(),
            y = (y + height).toFloat(),
            width = width.toFloat(),
            height = -height.toFloat(),
        )
        // Outside a frame, only currentViewport changes, and the next begin replaces it with the
        // default.
        if (isRecording) {
            localCommandRecorder.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    fun setInvertedViewport(x: Int, y: Int, width: Int, height: Int) {
        // Produces exactly the same viewport as setViewport, including the Y flip.
        setViewport(x, y, width, height)
    }

    fun resetViewport() {
        // The default covers the requested target's full extent and is flipped the same way as
        // setViewport.
        currentViewport = defaultViewport()
        if (isRecording) {
            localCommandRecorder.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
    }

    fun setScissor(x: Int, y: Int, width: Int, height: Int) {
        // The viewport flip does not apply to scissors, so y is converted here from bottom-left
        // origin against the requested target's height. For example, height 600 with y=20 and
        // height=50 gives offset y=530. Negative results clamp to 0, and the height is taken as at
        // least 1.
        val framebufferHeight = max(1, currentExtent().height)
        currentScissor = Rect2D(
            offset = Offset2D(
                x = max(0, x),
                y = max(0, framebufferHeight - (y + height)),
            ),
            extent = Extent2D(
                width = max(0, width),
                height = max(0, height),
            )
        )

        if (isRecording) {
            localCommandRecorder.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    fun resetScissor() {
        currentScissor = defaultScissor()
        if (isRecording) {
            localCommandRecorder.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    /**
     * Returns the stored, already flipped values. For example, after setViewport(10, 20, 100, 50)
     * this gives 10, 70, 100, -50.
     */
    fun getViewport(): FloatArray = floatArrayOf(
        currentViewport.x,
        currentViewport.y,
        currentViewport.width,
        currentViewport.height,
    )

    /**
     * Re-emits only the state whose applied generation is stale, such as after beginRendering or
     * endRendering bumped the generation. Draws recorded after a scope change rely on this to get
     * viewport and scissor back.
     */
    fun applyViewportAndScissor() {
        if (!isRecording) return
        if (appliedViewportGeneration != renderingGeneration) {
            localCommandRecorder.setViewport(currentViewport)
            appliedViewportGeneration = renderingGeneration
        }
        if (appliedScissorGeneration != renderingGeneration) {
            localCommandRecorder.setScissor(currentScissor)
            appliedScissorGeneration = renderingGeneration
        }
    }

    /**
     * Opens a scope on requestedRenderTarget. It first ends any open scope when the target changes
     * or when a clear is requested on the same target, because load operations are fixed when a
     * scope begins.
     */
    private fun beginRendering(
        colorLoadOperation: AttachmentLoadOperation,
        colorClearValue: ClearValue.Color?,
        depthLoadOperation: AttachmentLoadOperation,
        depthClearValue: ClearValue.DepthStencil?,
    ) {
        if (!isRecording) return

        val target = requestedRenderTarget
        // A clear on the already active target needs a new rendering scope.
        val needsRestartForClear = renderingActive &&
            activeRenderTarget == target &&
            (colorLoadOperation != AttachmentLoadOperation.Load || depthLoadOperation != AttachmentLoadOperation.Load)
        // Same target and Load for both attachments: the open scope is reused and nothing is
        // recorded.
        if (
            renderingActive &&
            activeRenderTarget == target &&
            colorLoadOperation == AttachmentLoadOperation.Load &&
            depthLoadOperation == AttachmentLoadOperation.Load
        ) {
            return
        }

        // The open scope must end before the barriers below and the new begin are recorded.
        if (renderingActive && (activeRenderTarget != target || needsRestartForClear)) {
            endRendering()
        }

        // These are read before the transition, because for the main target the transition
        // rewrites imageLayouts to ColorAttachmentOptimal, which would make an image that was
        // never written look initialized.
        val targetColorInitialized = colorInitialized(target)
        val targetDepthInitialized = depthInitialized(target)
        transitionAttachmentsForRendering(target)
        // An attachment in Undefined layout has undefined contents, so Load becomes Clear. For
        // example, the first draw to a freshly acquired image after recreation clears it to opaque
        // black.
        val effectiveColorLoadOperation = if (!targetColorInitialized && colorLoadOperation == AttachmentLoadOperation.Load) {
            AttachmentLoadOperation.Clear
        } else {
            colorLoadOperation
        }
        // A clear value from the caller wins, and the default is used only when none was given.
        val effectiveColorClearValue = if (!targetColorInitialized && effectiveColorLoadOperation == AttachmentLoadOperation.Clear) {
            colorClearValue ?: ClearValue.Color(ClearColorValue(red = 0.0f, green = 0.0f, blue = 0.0f, alpha = 1.0f))
        } else {
            colorClearValue
        }
        val effectiveDepthLoadOperation = if (!targetDepthInitialized && depthLoadOperation == AttachmentLoadOperation.Load) {
            AttachmentLoadOperation.Clear
        } else {
            depthLoadOperation
        }
        // Depth defaults to 1.0, the far end of Vulkan's default depth range.
        val effectiveDepthClearValue = if (!targetDepthInitialized && effectiveDepthLoadOperation == AttachmentLoadOperation.Clear) {
            depthClearValue ?: ClearValue.DepthStencil(ClearDepthStencilValue(depth = 1.0f))
        } else {
            depthClearValue
        }

        // The render area covers the whole target, starting from the origin.
        val extent = currentExtent(target)

        val colorAttachmentInfo = RenderingAttachmentInfo(
            imageView = when (target) {
                // requireNotNull cannot fail here, because isRecording was checked at the top.
                RenderTarget.Main -> requireNotNull(activeFrame).acquired.image.view
                is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.descriptorImageView()
            },
            imageLayout = ImageLayout.ColorAttachmentOptimal,
            loadOperation = effectiveColorLoadOperation,
            storeOperation = AttachmentStoreOperation.Store,
            clearValue = effectiveColorClearValue,
        )

        // The depth attachment is left out when the target has no depth view.
        val depthAttachmentInfo = currentDepthView(target)?.let { depthView ->
            RenderingAttachmentInfo(
                imageView = depthView,
                imageLayout = ImageLayout.DepthStencilAttachmentOptimal,
                loadOperation = effectiveDepthLoadOperation,
                storeOperation = AttachmentStoreOperation.Store,
                clearValue = effectiveDepthClearValue,
            )
        }

        localCommandRecorder.beginRendering(
            RenderingInfo(
                renderArea = Rect2D(
                    offset = Offset2D(),
                    extent = extent
                ),
                colorAttachments = listOf(colorAttachmentInfo),
                depthAttachment = depthAttachmentInfo,
            )
        )
        // A new generation means viewport, scissor and depth bias must be applied again inside the
        // new scope.
        renderingActive = true
        activeRenderTarget = target
        renderingGeneration += 1
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L
        // Only the main target uses these flags. Offscreen initialization comes from each
        // attachment's own tracked layout.
        markInitialized(target)
    }

    fun transitionAttachmentsForRendering() {
        // Records the transitions for the requested target without beginning a rendering scope.
        transitionAttachmentsForRendering(requestedRenderTarget)
    }

    private fun transitionAttachmentsForRendering(target: RenderTarget) {
        when (target) {
            RenderTarget.Main -> transitionMainAttachmentsForRendering()
            is RenderTarget.Offscreen -> transitionOffscreenAttachmentsForRendering(target.framebuffer)
        }
    }

    private fun transitionMainAttachmentsForRendering() {
        // Without an active frame there is no acquired image, so no barrier is recorded.
        val activeFrame = activeFrame ?: return
        val currentColorLayout = imageLayouts[activeFrame.acquired.index]
        val barriers = mutableListOf<ImageBarrier>()

        // A barrier is added only when the image is not already in attachment layout. Its source
        // stage and access are derived from the old layout.
        if (currentColorLayout != ImageLayout.ColorAttachmentOptimal) {
            barriers += ImageBarrier(
                image = activeFrame.acquired.image,
                oldLayout = currentColorLayout,
                newLayout = ImageLayout.ColorAttachmentOptimal,
                sourceStageMask = sourceStageMask(currentColorLayout, depth = false),
                destinationStageMask = PipelineStageMask.ColorAttachmentOutput,
                sourceAccessMask = sourceAccessMask(currentColorLayout, depth = false),
                destinationAccessMask = AccessMask.ColorAttachmentRead + AccessMask.ColorAttachmentWrite,
                subresourceRange = colorSubresourceRange(),
            )
        }

        // The depth image is shared by all swapchain images, so its layout is tracked once rather
        // than per image.
        if (depthLayout != ImageLayout.DepthStencilAttachmentOptimal) {
            barriers += ImageBarrier(
                image = GraphiteVK.depthImage,
                oldLayout = depthLayout,
                newLayout = ImageLayout.DepthStencilAttachmentOptimal,
                sourceStageMask = sourceStageMask(depthLayout, depth = true),
                destinationStageMask = PipelineStageMask.EarlyFragmentTests + PipelineStageMask.LateFragmentTests,
                sourceAccessMask = sourceAccessMask(depthLayout, depth = true),
                destinationAccessMask = AccessMask.DepthStencilAttachmentRead + AccessMask.DepthStencilAttachmentWrite,
                subresourceRange = depthSubresourceRange(),
            )
        }

        // Both transitions are recorded in a single pipelineBarrier call.
        if (barriers.isNotEmpty()) {
            localCommandRecorder.pipelineBarrier(barriers)
        }

        // The tables are updated to the attachment layouts whether or not any barrier was needed.
        imageLayouts[activeFrame.acquired.index] = ImageLayout.ColorAttachmentOptimal
        depthLayout = ImageLayout.DepthStencilAttachmentOptimal
    }

    private fun transitionOffscreenAttachmentsForRendering(framebuffer: OffscreenFramebuffer) {
        // Offscreen layouts are tracked by the attachments themselves through transitionTo, so
        // none of this object's tables change.
        framebuffer.colorAttachment.transitionTo(
            commandRecorder = localCommandRecorder,
            newLayout = ImageLayout.ColorAttachmentOptimal,
            dstStageMask = PipelineStageMask.ColorAttachmentOutput,
            dstAccessMask = AccessMask.ColorAttachmentRead + AccessMask.ColorAttachmentWrite,
        )
        framebuffer.depthAttachment?.transitionTo(
            commandRecorder = localCommandRecorder,
            newLayout = ImageLayout.DepthStencilAttachmentOptimal,
            dstStageMask = PipelineStageMask.EarlyFragmentTests + PipelineStageMask.LateFragmentTests,
            dstAccessMask = AccessMask.DepthStencilAttachmentRead + AccessMask.DepthStencilAttachmentWrite,
        )
    }

    /**
     * Submit the recorded frame, transition the swapchain image to a present-ready
     * layout, and request the image be presented.
     */
    fun endAndSubmit() {
        // Without an active frame, because begin skipped or failed, nothing is submitted or
        // presented.
        val activeFrame = activeFrame ?: return
        val imageIndex = activeFrame.acquired.index
        // Looked up by image index, so the present below waits on the same semaphore that this
        // submission signals.
        val renderFinishedSemaphore = renderFinishedSemaphores[imageIndex]
        endRendering()

        val barriers = mutableListOf<ImageBarrier>()

        // Presentation requires PresentSource. The destination is BottomOfPipe with no access,
        // because the semaphore handles ordering against present.
        if (imageLayouts[imageIndex] != ImageLayout.PresentSource) {
            barriers += ImageBarrier(
                image = activeFrame.acquired.image,
                oldLayout = imageLayouts[imageIndex],
                newLayout = ImageLayout.PresentSource,
                sourceStageMask = sourceStageMask(imageLayouts[imageIndex], depth = false),
                destinationStageMask = PipelineStageMask.BottomOfPipe,
                sourceAccessMask = sourceAccessMask(imageLayouts[imageIndex], depth = false),
                destinationAccessMask = AccessMask.None,
                subresourceRange = colorSubresourceRange(),
            )
        }

        if (barriers.isNotEmpty()) {
            localCommandRecorder.pipelineBarrier(barriers)
        }

        imageLayouts[imageIndex] = ImageLayout.PresentSource

        // Ends the command buffer. No further commands can be recorded for this frame.
        val commandBuffer = localCommandRecorder.end()
        // The fence is reset just before the submit that will signal it. The next begin on this
        // slot waits on it.
        activeFrame.frameResources.inFlightFence.reset()
        // A value of 0 adds no upload wait. Only a positive value makes the submission wait on the
        // upload timeline.
        val uploadTimelineSubmitValue = ImmediateCommandBuffers.INSTANCE.prepareUploadsForFrameSubmit()
        val waitSemaphores = buildList(2) {
            // Transfer is included in the stage mask so transfers into the swapchain image also
            // wait until the image is acquired.
            add(
                SemaphoreWait(
                    semaphore = activeFrame.frameResources.imageAvailableSemaphore,
                    stageMask = PipelineStageMask.ColorAttachmentOutput + PipelineStageMask.Transfer,
                )
            )
            if (uploadTimelineSubmitValue > 0L) {
                add(
                    SemaphoreWait(
                        semaphore = ImmediateCommandBuffers.INSTANCE.uploadTimeline,
                        stageMask = PipelineStageMask.AllGraphics,
                        value = uploadTimelineSubmitValue,
                    )
                )
            }
        }

        // The submission signals the per-image semaphore for present, and the slot's fence for the
        // next begin on this slot.
        submit(
            queue = graphicsQueue,
            submissions = listOf(
                QueueSubmission(
                    commandBuffers = listOf(commandBuffer),
                    waits = waitSemaphores,
                    signals = listOf(SemaphoreSignal(renderFinishedSemaphore)),
                )
            ),
            fence = activeFrame.frameResources.inFlightFence,
        )

        // The result is captured so that out-of-date and suboptimal results can be handled instead
        // of propagating.
        val presentResult = runCatching {
            present(presentQueue, swapchain, imageIndex, renderFinishedSemaphore)
        }

        // Stops the finally block from recreating the swapchain a second time.
        var recreatedAfterOutOfDate = false
        try {
            presentResult.fold(
                onSuccess = { /* no-op */ },
                onFailure = { throwable ->
                    if (
                        throwable is VulkanResultException &&
                        (throwable.resultCode == VK_ERROR_OUT_OF_DATE_KHR || throwable.resultCode == VK_SUBOPTIMAL_KHR)
                    ) {
                        // recreateSwapchain waits for the device to go idle, so the submission
                        // above finishes before its resources are closed.
                        recreateSwapchain()
                        recreatedAfterOutOfDate = true
                    } else {
                        throw throwable
                    }
                },
            )
        } finally {
            // If the acquire reported suboptimal but present succeeded, the swapchain is still
            // recreated after this frame.
            if (!recreatedAfterOutOfDate && activeFrame.acquired.suboptimal) {
                recreateSwapchain()
            }
            // The frame is always cleared and the slot advanced. With 3 slots the index runs 0, 1,
            // 2, 0. After a recreation the index was reset to 0, so it becomes 1 modulo the new
            // slot count.
            this.activeFrame = null
            currentFrameResourceIndex = (currentFrameResourceIndex + 1) % frameResources.size
        }

    }

    fun deferUploadRelease(upload: GraphiteGpuBuffer) {
        // Same as deferResourceRelease.
        deferResourceRelease(upload)
    }

    fun deferResourceRelease(resource: AutoCloseable) {
        // During a frame, the resource is closed at the next begin on the same slot after its
        // fence wait, or when the slot is closed. With no frame recording, it is closed
        // immediately.
        activeFrame?.frameResources?.deferResourceRelease(resource) ?: resource.close()
    }

    fun updateColorLayout(layout: ImageLayout) {
        // Records a layout change made outside this object, so the next barrier uses the correct
        // old layout. For Main with no active frame, no table entry changes.
        val target = activeRenderTarget ?: requestedRenderTarget
        if (target == RenderTarget.Main) {
            currentImageIndex?.let { imageLayouts[it] = layout }
        } else {
            colorLayout = layout
        }
        if (layout != ImageLayout.Undefined) colorInitialized = true
    }

    fun forceRecreateSwapchain() {
        // Ignored while recording, because recreation would drop the frame in progress. It takes
        // effect only between endAndSubmit and the next begin.
        if (!isRecording) {
            recreateSwapchain()
        }
    }

    private fun recreateSwapchain() {
        // Waiting for idle first means no submitted work still uses the swapchain images, the
        // depth image or the frame slots that are about to be closed.
        device.waitIdle()
        renderingActive = false
        activeFrame = null
        activeRenderTarget = null
        requestedRenderTarget = RenderTarget.Main
        // Every scope, generation and applied-state marker goes back to its start value, because
        // the frame that owned them is dropped.
        renderingGeneration = 0L
        appliedViewportGeneration = -1L
        appliedScissorGeneration = -1L
        appliedDepthBiasGeneration = -1L

        // The previous swapchain is handed to GraphiteVK.recreateSwapchain and closed only at the
        // very end.
        val previousSwapchain: Swapchain = swapchain
        GraphiteVK.recreateSwapchain(previousSwapchain)
        // These tables are rebuilt from swapchain.images.size after GraphiteVK.recreateSwapchain
        // has returned.
        imageLayouts = MutableList(swapchain.images.size) { ImageLayout.Undefined }
        imagesInFlight = MutableList(swapchain.images.size) { null }
        colorLayout = ImageLayout.Undefined
        depthLayout = ImageLayout.Undefined
        colorInitialized = false
        depthInitialized = false
        // Closing a slot releases its deferred resources before its sync objects. The slots are
        // then rebuilt for the current image count.
        frameResources.forEach { it.close() }
        frameResources = createFrameResources(frameResourceCount())
        renderFinishedSemaphores.forEach { it.close() }
        renderFinishedSemaphores = createRenderFinishedSemaphores(swapchain.images.size)
        currentFrameResourceIndex = 0
        previousSwapchain.close()
    }

    /**
     * coerceAtLeast(1) keeps the slot list non-empty and the modulo in endAndSubmit from dividing
     * by zero.
     */
    private fun frameResourceCount(): Int = swapchain.images.size.coerceAtLeast(1)

    private fun createFrameResources(count: Int): List<FrameResources> = List(count) {
        FrameResources(
            inFlightFence = device.createFence(signaled = true),
            imageAvailableSemaphore = device.createBinarySemaphore(),
            commandBuffer = commandPool.allocatePrimary(),
        )
    }

    /**
     * Also at least one semaphore, for the same reason as the frame slot count.
     */
    private fun createRenderFinishedSemaphores(count: Int): List<BinarySemaphore> = List(count.coerceAtLeast(1)) {
        device.createBinarySemaphore()
    }

    /**
     * A full-extent viewport flipped on Y. For example, 800x600 gives x=0, y=600, width=800,
     * height=-600.
     */
    private fun defaultViewport(): Viewport {
        val extent = currentExtent()
        return Viewport(
            x = 0.0f,
            y = extent.height.toFloat(),
            width = extent.width.toFloat(),
            height = -extent.height.toFloat(),
        )
    }

    private fun defaultScissor(): Rect2D = Rect2D(
        offset = Offset2D(),
        extent = currentExtent(),
    )

    /**
     * Defaults to the requested target, so default viewport and scissor follow whichever target
     * was chosen before the call.
     */
    private fun currentExtent(target: RenderTarget = requestedRenderTarget): Extent2D = when (target) {
        RenderTarget.Main -> Extent2D(width = GraphiteVK.swapchain.extent.width, height = GraphiteVK.swapchain.extent.height)
        is RenderTarget.Offscreen -> Extent2D(width = target.framebuffer.width, height = target.framebuffer.height)
    }

    private fun currentDepthView(target: RenderTarget): ImageView? = when (target) {
        RenderTarget.Main -> GraphiteVK.depthImageView
        is RenderTarget.Offscreen -> target.framebuffer.depthAttachment?.descriptorImageView()
    }

    private fun colorInitialized(target: RenderTarget): Boolean = when (target) {
        // Counts as not initialized when no frame is active, because currentMainColorLayout then
        // gives Undefined.
        RenderTarget.Main -> currentMainColorLayout() != ImageLayout.Undefined
        is RenderTarget.Offscreen -> target.framebuffer.colorAttachment.currentLayout != VK_IMAGE_LAYOUT_UNDEFINED
    }

    /**
     * The Undefined fallback covers calls made when no image has been acquired.
     */
    private fun currentMainColorLayout(): ImageLayout {
        val imageIndex = currentImageIndex ?: return ImageLayout.Undefined
        return imageLayouts[imageIndex]
    }

    private fun depthInitialized(target: RenderTarget): Boolean = when (target) {
        // An offscreen framebuffer without depth counts as initialized, because null compares
        // unequal to the constant.
        RenderTarget.Main -> depthInitialized
        is RenderTarget.Offscreen -> target.framebuffer.depthAttachment?.currentLayout != VK_IMAGE_LAYOUT_UNDEFINED
    }

    /**
     * Called after a scope begins, since that scope either loaded or cleared both main
     * attachments.
     */
    private fun markInitialized(target: RenderTarget) {
        when (target) {
            RenderTarget.Main -> {
                colorInitialized = true
                depthInitialized = true
            }
            is RenderTarget.Offscreen -> Unit
        }
    }

    private fun depthSubresourceRange(): ImageSubresourceRange {
        // Combined depth-stencil formats need the stencil aspect in barriers as well as depth.
        val aspectMask = when (GraphiteVK.depthFormat) {
            Format.D24_UNorm_S8_UInt, Format.D32_SFloat_S8_UInt ->
                ImageAspect.depth + ImageAspect.stencil
            else -> ImageAspect.depth
        }

        return ImageSubresourceRange(
            aspectMask = aspectMask,
            levelCount = 1,
            layerCount = 1,
        )
    }

    /**
     * Maps the tracked old layout to the stage that could last have used the image. For example,
     * TransferDestinationOptimal waits on the Transfer stage before the image becomes an
     * attachment.
     */
    private fun sourceStageMask(layout: ImageLayout, depth: Boolean): PipelineStageMask = when (layout) {
        ImageLayout.Undefined -> PipelineStageMask.TopOfPipe
        ImageLayout.ColorAttachmentOptimal -> PipelineStageMask.ColorAttachmentOutput
        ImageLayout.DepthStencilAttachmentOptimal -> PipelineStageMask.EarlyFragmentTests + PipelineStageMask.LateFragmentTests
        ImageLayout.TransferSourceOptimal, ImageLayout.TransferDestinationOptimal -> PipelineStageMask.Transfer
        ImageLayout.PresentSource -> PipelineStageMask.BottomOfPipe
        else -> if (depth) PipelineStageMask.EarlyFragmentTests else PipelineStageMask.TopOfPipe
    }

    /**
     * Mostly lists writes, since those are what must be made available before the transition.
     * Undefined and PresentSource need no access.
     */
    private fun sourceAccessMask(layout: ImageLayout, depth: Boolean): AccessMask = when (layout) {
        ImageLayout.Undefined -> AccessMask.None
        ImageLayout.ColorAttachmentOptimal -> AccessMask.ColorAttachmentWrite
        ImageLayout.DepthStencilAttachmentOptimal -> AccessMask.DepthStencilAttachmentRead + AccessMask.DepthStencilAttachmentWrite
        ImageLayout.TransferSourceOptimal -> AccessMask.TransferRead
        ImageLayout.TransferDestinationOptimal -> AccessMask.TransferWrite
        ImageLayout.PresentSource -> AccessMask.None
        else -> if (depth) AccessMask.DepthStencilAttachmentWrite else AccessMask.None
    }

    /**
     * One per frame slot. Its fence covers the slot's last submission, which is what makes reusing
     * the command buffer and releasing deferred resources possible.
     */
    private data class FrameResources(
        val inFlightFence: Fence,
        val imageAvailableSemaphore: BinarySemaphore,
        val commandBuffer: CommandBuffer,
    ) {
        /**
         * Resources queued while this slot's frame was recording. They are closed only after the
         * slot's fence has been waited on.
         */
        private val completedResources = mutableListOf<AutoCloseable>()

        fun deferResourceRelease(resource: AutoCloseable) {
            completedResources += resource
        }

        /**
         * Called from begin after the fence wait, or from close after the device has gone idle.
         */
        fun releaseCompletedUploads() {
            completedResources.forEach { it.close() }
            completedResources.clear()
        }

        /**
         * Pending resources are released first, then the fence, the semaphore and the command
         * buffer.
         */
        fun close() {
            releaseCompletedUploads()
            inFlightFence.close()
            imageAvailableSemaphore.close()
            commandBuffer.close()
        }
    }
}
