/*
 * Drives the per-frame lifecycle on top of Frame and builds graphics pipelines keyed by captured
 * draw state. beginFrame does nothing while a frame is already recording, and endFrame submits
 * only a recording frame. Pipelines live in runtimePipelines until invalidatePipelines clears
 * them.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.pipeline.GraphicsStateKey
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipelineFactory
import gg.quavitia.graphite.pipeline.RuntimePipelineCache
import net.minecraft.unmapped.C_26773790

object GraphiteRenderer {
    private val runtimePipelines = RuntimePipelineCache<RuntimeGraphicsPipeline>()
    private val pipelineFactory = RuntimeGraphicsPipelineFactory()

    fun initialize() {
        // Accessing the instance forces Vulkan setup on first use
        GraphiteVK.instance
    }

    fun beginFrame() {
        initialize()
        if (Frame.isRecording) return
        Frame.begin()
        // Frame.begin can return without a recording frame, so GraphiteDraw is only started when
        // one actually began.
        if (Frame.isRecording) GraphiteDraw.beginFrame()
    }

    fun endFrame() {
        if (Frame.isRecording) Frame.endAndSubmit()
    }

    fun isRecording(): Boolean {
        return Frame.isRecording
    }

    fun captureState(shaderKey: String, vertexFormat: C_26773790): GraphicsStateKey {
        return GraphicsStateKey.capture(shaderKey, vertexFormat)
    }

    fun getOrCreatePipeline(shaderKey: String, vertexFormat: C_26773790): RuntimeGraphicsPipeline {
        val state = captureState(shaderKey, vertexFormat)
        // The key comes from the current state for this shader key and vertex format, and the
        // factory lambda receives that key plus the original vertexFormat to build the pipeline.
        return runtimePipelines.getOrCreate(state) {
            pipelineFactory.create(it, vertexFormat)
        }
    }

    /**
     * onRemove is handed each removed pipeline so callers can release it; the default ignores
     * them.
     */
    fun invalidatePipelines(onRemove: (RuntimeGraphicsPipeline) -> Unit = {}) {
        runtimePipelines.clear(onRemove)
    }
}
