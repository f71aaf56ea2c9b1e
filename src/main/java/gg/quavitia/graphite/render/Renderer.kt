package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import org.lwjgl.vulkan.VkCommandBuffer

class Renderer private constructor() {
    var boundPipeline: RuntimeGraphicsPipeline? = null
        private set

    private var preInitialized = false

    fun preInitFrame() {
        if (preInitialized) return
        GraphiteRenderer.initialize()
        Pipelines.prewarmCommonPipelines()
        preInitialized = true
    }

    fun beginFrame() {
        GraphiteRenderer.initialize()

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
        Frame.endMainRendering()
        boundPipeline = null
    }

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
        Frame.endMainRendering()
    }

    fun bindMainTargetAsTexture() {
        Frame.endMainRendering()
        Frame.ensureMainRendering()
        Frame.resetScissor()
    }

    fun bindGraphicsPipeline(pipeline: RuntimeGraphicsPipeline?) {
        boundPipeline = pipeline
    }

    fun uploadAndBindUBOs(pipeline: RuntimeGraphicsPipeline?) {
        if (pipeline != null) boundPipeline = pipeline
    }

    fun invalidatePipelineBinding() {
        boundPipeline = null
    }

    companion object {
        private val sharedInstance = Renderer()
        private var swapchainUpdate = false

        @JvmStatic
        val instance: Renderer get() = sharedInstance

        @JvmStatic fun isRecording() = GraphiteRenderer.isRecording()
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
