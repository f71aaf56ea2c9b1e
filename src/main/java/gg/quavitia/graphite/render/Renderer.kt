/*
 * Renderer wraps per-frame work in one shared instance. It forwards frame begin and end to
 * GraphiteRenderer and render-target switches to Frame, and records which pipeline is currently
 * bound. A swapchain rebuild asked for through scheduleSwapChainUpdate waits until the next
 * beginFrame and runs before the frame starts. The bound pipeline is cleared whenever a frame or
 * render pass ends. bindMainTargetAsTexture pauses rendering to copy the main target into a cached
 * image, then resumes main rendering.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import gg.quavitia.graphite.render.textures.Textures
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_SAMPLED_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT
import org.lwjgl.vulkan.VkCommandBuffer

class Renderer private constructor() {
    var boundPipeline: RuntimeGraphicsPipeline? = null
        private set

    /**
     * Lets preInitFrame run its initialization and pipeline prewarming only once, while beginFrame
     * still calls initialize every frame.
     */
    private var preInitialized = false

    // The main target's copy that draws sample after `bindMainTargetAsTexture`; made again when the size changes.
    private var mainTargetCopy: GraphiteImage? = null

    fun preInitFrame() {
        if (preInitialized) return
        GraphiteRenderer.initialize()
        Pipelines.prewarmCommonPipelines()
        preInitialized = true
    }

    fun beginFrame() {
        GraphiteRenderer.initialize()

        // The flag is cleared right after the forced rebuild, so each request causes one rebuild.
        // Several requests made before a frame collapse into one.
        if (swapchainUpdate) {
            Frame.forceRecreateSwapchain()
            swapchainUpdate = false
        }

        GraphiteRenderer.beginFrame()
    }

    fun endFrame() {
        GraphiteRenderer.endFrame()
        // New submission/frame; no pipeline is active.
        boundPipeline = null
    }

    fun endRenderPass() {
        Frame.endRendering()
        boundPipeline = null
    }

    /**
     * When Frame is not recording, this returns false and changes no render state. A null
     * framebuffer selects the main target.
     */
    fun beginRendering(framebuffer: OffscreenFramebuffer?): Boolean {
        if (!Frame.isRecording) return false
        if (framebuffer != null) Frame.beginFramebufferRendering(framebuffer)
        else Frame.ensureMainRendering()
        return true
    }

    fun rebindMainTarget() {
        Frame.ensureMainRendering()
        Frame.resetViewport()
        Frame.resetScissor()
    }

    fun bindMainTargetForWrite() = rebindMainTarget()

    fun unbindMainTarget() {
        Frame.endRendering()
    }

    fun bindMainTargetAsTexture() {
        // Rendering is ended before the copy and then resumed through ensureMainRendering below,
        // with the scissor reset. This happens even when nothing was recorded.
        Frame.endRendering()
        if (Frame.isRecording) {
            val extent = GraphiteVK.swapchain.extent
            // The cached copy is reused only when its size matches the swapchain. For example, a
            // 1920x1080 copy is kept while the swapchain is 1920x1080. After a resize to 1280x720,
            // a new image is built, stored and registered again under MAIN_TARGET_TEXTURE.
            val copy = mainTargetCopy?.takeIf { it.width == extent.width && it.height == extent.height }
                ?: GraphiteImage.builder(extent.width, extent.height)
                    .setFormat(GraphiteInterop.swapchainColorFormat())
                    .setUsage(VK_IMAGE_USAGE_TRANSFER_DST_BIT or VK_IMAGE_USAGE_SAMPLED_BIT)
                    .setName("main target copy")
                    .createVulkanImage()
                    .also { mainTargetCopy = it; Textures.setTexture(Textures.MAIN_TARGET_TEXTURE, it) }
            ImageUtil.copyMainTarget(copy)
            GLTextureBridge.bindTexture(Textures.MAIN_TARGET_TEXTURE)
        }
        Frame.ensureMainRendering()
        Frame.resetScissor()
    }

    fun bindGraphicsPipeline(pipeline: RuntimeGraphicsPipeline?) {
        boundPipeline = pipeline
    }

    fun uploadAndBindUBOs(pipeline: RuntimeGraphicsPipeline?) {
        // Only records the pipeline. A null argument keeps whatever binding was already there.
        if (pipeline != null) boundPipeline = pipeline
    }

    fun invalidatePipelineBinding() {
        boundPipeline = null
    }

    companion object {
        private val sharedInstance = Renderer()
        /**
         * Kept in the companion, so a request made before or outside any frame is seen by the
         * shared instance's next beginFrame.
         */
        private var swapchainUpdate = false

        @JvmStatic
        val instance: Renderer get() = sharedInstance

        @JvmStatic fun isRecording() = GraphiteRenderer.isRecording()
        /**
         * Nullable, passed straight through from GraphiteInterop.
         */
        val commandBuffer: VkCommandBuffer? get() = GraphiteInterop.commandBuffer()
        @JvmStatic fun scheduleSwapChainUpdate() { swapchainUpdate = true }

        @JvmStatic fun setViewport(x: Int, y: Int, width: Int, height: Int) = Frame.setViewport(x, y, width, height)
        fun setInvertedViewport(x: Int, y: Int, width: Int, height: Int) = Frame.setInvertedViewport(x, y, width, height)
        fun resetViewport() = Frame.resetViewport()
        @JvmStatic fun setScissor(x: Int, y: Int, width: Int, height: Int) = Frame.setScissor(x, y, width, height)
        fun resetScissor() = Frame.resetScissor()
        @JvmStatic fun getViewport(): FloatArray = Frame.getViewport()
    }
}
