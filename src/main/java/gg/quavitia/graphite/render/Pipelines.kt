/*
 * Maps vertex formats to shader key strings and gets or creates GraphiteRenderer pipelines under
 * those keys. Two ordered tables, a core table and a smaller GUI table, are filled when the object
 * is first touched. A key lookup tries the GUI table first when guiPass is set, then the core
 * table, and finally falls back to "core_buffers". prewarmCommonPipelines creates the blit,
 * menu_blur, clouds and every registered pipeline once, first under world-style state and then
 * under GUI-style state, and restores the caller's state afterwards. destroyPipelines clears the
 * prewarm flag so that a later call warms the pipelines again.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.render.vertex.GraphiteVertexFormat

import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_90362304

import org.lwjgl.opengl.GL11

object Pipelines {
    /**
     * Insertion order matters: the structural fallback in lookup returns the first registered
     * match, and warming iterates in registration order.
     */
    private val coreShaders = LinkedHashMap<C_26773790, String>()
    private val guiShaders = LinkedHashMap<C_26773790, String>()
    /**
     * Volatile so that the unlocked first check in prewarmCommonPipelines sees a true value
     * written inside the synchronized block by another thread.
     */
    @Volatile
    private var commonPipelinesPrewarmed = false

    /**
     * Runs on first access to the object, so both tables are filled before any key lookup can
     * happen.
     */
    init {
        registerCoreShaders()
        registerGuiShaders()
    }

    /**
     * This only initializes GraphiteRenderer; the shader tables are filled by the init block
     * above, not here.
     */
    fun init() {
        GraphiteRenderer.initialize()
    }

    fun getFastBlitPipeline(): RuntimeGraphicsPipeline {
        return GraphiteRenderer.getOrCreatePipeline("blit", GraphiteVertexFormat.NONE)
    }

    fun getCloudsPipeline(): RuntimeGraphicsPipeline {
        return GraphiteRenderer.getOrCreatePipeline("clouds", C_90362304.f_58409821)
    }

    fun getCorePipeline(): RuntimeGraphicsPipeline {
        return getCorePipeline(C_90362304.f_99871898, false)
    }

    @JvmStatic
    fun getCorePipeline(vertexFormat: C_26773790): RuntimeGraphicsPipeline {
        return getCorePipeline(vertexFormat, false)
    }

    @JvmStatic
    fun getCorePipeline(vertexFormat: C_26773790, guiPass: Boolean): RuntimeGraphicsPipeline {
        // Example: format f_63729920 gives "gui_position" with guiPass set,
        // "core_buffers_position" without it, and an unregistered format gives "core_buffers".
        val shaderKey = getCorePipelineKey(vertexFormat, guiPass)
        return GraphiteRenderer.getOrCreatePipeline(shaderKey, vertexFormat)
    }

    @JvmStatic
    fun getCorePipelineKey(vertexFormat: C_26773790): String {
        return getCorePipelineKey(vertexFormat, false)
    }

    @JvmStatic
    fun getCorePipelineKey(vertexFormat: C_26773790, guiPass: Boolean): String {
        if (guiPass) {
            // A GUI miss falls through to the core table, so f_97182414 with guiPass set still
            // resolves to "core_buffers_block_normals".
            lookup(guiShaders, vertexFormat)?.let { return it }
        }

        return lookup(coreShaders, vertexFormat) ?: "core_buffers"
    }

    fun destroyPipelines() {
        // Passes close as the action for the invalidated pipelines, then clears the flag so the
        // next prewarm rebuilds them.
        GraphiteRenderer.invalidatePipelines(RuntimeGraphicsPipeline::close)
        commonPipelinesPrewarmed = false
    }

    fun prewarmCommonPipelines() {
        // Fast path without the lock; the second check inside the lock stops two threads from both
        // warming.
        if (commonPipelinesPrewarmed) return

        synchronized(this) {
            if (commonPipelinesPrewarmed) return

            // Warming changes the global render state, so the caller's state is captured first.
            // The finally block restores it even if a pipeline creation throws, and in that case
            // the flag stays false so a later call retries.
            val saved = SavedState.capture()
            try {
                warmWorldPipelines()
                warmGuiPipelines()
                commonPipelinesPrewarmed = true
            } finally {
                saved.restore()
            }
        }
    }

    private fun lookup(map: LinkedHashMap<C_26773790, String>, format: C_26773790): String? {
        // Exact key hit through the map before falling back to a linear scan.
        map[format]?.let { return it }
        // Linear scan in registration order that finds a structurally equal key; it returns null
        // when no entry matches.
        return map.entries.firstOrNull { formatsMatch(it.key, format) }?.value
    }

    /**
     * Two formats match when they are the same object, or when m_87337626 agrees and their element
     * lists have equal length and agree pairwise, in order, on three element getters.
     */
    private fun formatsMatch(a: C_26773790, b: C_26773790): Boolean {
        if (a === b) return true
        if (a.m_87337626() != b.m_87337626()) return false

        val aElements = a.m_64127536()
        val bElements = b.m_64127536()
        // The size check comes before the loop so that indexing bElements with aElements' indices
        // stays in range.
        if (aElements.size != bElements.size) return false

        for (i in aElements.indices) {
            val ae = aElements[i]
            val be = bElements[i]
            if (ae.m_75237303() != be.m_75237303()) return false
            if (ae.m_49920987() != be.m_49920987()) return false
            if (ae.m_83508185() != be.m_83508185()) return false
        }
        return true
    }

    private fun registerCoreShaders() {
        coreShaders.clear()
        coreShaders[C_90362304.f_51724203] = "core_buffers_block"
        coreShaders[C_90362304.f_97182414] = "core_buffers_block_normals"
        coreShaders[C_90362304.f_56603916] = "core_buffers_entity"
        coreShaders[C_90362304.f_53443463] = "core_buffers_particle"
        coreShaders[C_90362304.f_63729920] = "core_buffers_position"
        coreShaders[C_90362304.f_58409821] = "core_buffers_position_color"
        coreShaders[C_90362304.f_42968381] = "core_buffers_position_texture"
        coreShaders[C_90362304.f_37969496] = "core_buffers_position_normal"
        coreShaders[C_90362304.f_70949019] = "core_buffers_position_texture_color"
        coreShaders[C_90362304.f_35765083] = "core_buffers_position_texture_normal"
        coreShaders[C_90362304.f_09254127] = "core_buffers_position_texture2_color"
        // This is the format that the no-argument getCorePipeline uses.
        coreShaders[C_90362304.f_99871898] = "core_buffers_position_texture_color_normal"
    }

    private fun registerGuiShaders() {
        guiShaders.clear()
        guiShaders[C_90362304.f_63729920] = "gui_position"
        guiShaders[C_90362304.f_58409821] = "gui_position_color"
        guiShaders[C_90362304.f_42968381] = "gui_position_texture"
        guiShaders[C_90362304.f_70949019] = "gui_position_texture_color"
    }

    /**
     * The state set here differs from warmGuiPipelines only in that depth testing and depth writes
     * are on.
     */
    private fun warmWorldPipelines() {
        RenderState.enableDepthTest()
        RenderState.depthMask(true)
        RenderState.disableCull()
        RenderState.enableBlend()
        RenderState.disableColorLogicOp()
        RenderState.colorMask(true, true, true, true)
        RenderState.setPrimitiveTopologyGL(GL11.GL_TRIANGLES)

        getFastBlitPipeline()
        // The same key that MenuBlur draws with.
        GraphiteRenderer.getOrCreatePipeline("menu_blur", GraphiteVertexFormat.NONE)
        // The clouds key shares format f_58409821 with "core_buffers_position_color", but it is a
        // separate key and so a separate pipeline.
        getCloudsPipeline()

        coreShaders.forEach { (format, shaderKey) ->
            GraphiteRenderer.getOrCreatePipeline(shaderKey, format)
        }
    }

    private fun warmGuiPipelines() {
        RenderState.disableDepthTest()
        RenderState.depthMask(false)
        RenderState.enableBlend()
        RenderState.disableCull()
        RenderState.disableColorLogicOp()
        RenderState.colorMask(true, true, true, true)
        RenderState.setPrimitiveTopologyGL(GL11.GL_TRIANGLES)

        guiShaders.forEach { (format, shaderKey) ->
            GraphiteRenderer.getOrCreatePipeline(shaderKey, format)
        }
    }

    /**
     * Snapshot of every state field that either warm step changes, plus the blend factors and
     * blend op.
     */
    private data class SavedState(
        val depthTest: Boolean,
        val depthMask: Boolean,
        val cull: Boolean,
        val logicOp: Boolean,
        val colorMask: Int,
        val topology: Int,
        val blendEnabled: Boolean,
        val srcRgb: Int,
        val dstRgb: Int,
        val srcAlpha: Int,
        val dstAlpha: Int,
        val blendOp: Int
    ) {
        fun restore() {
            if (depthTest) RenderState.enableDepthTest() else RenderState.disableDepthTest()
            RenderState.depthMask(depthMask)
            if (cull) RenderState.enableCull() else RenderState.disableCull()
            if (logicOp) RenderState.enableColorLogicOp() else RenderState.disableColorLogicOp()
            // colorMask holds the red, green, blue and alpha write flags in bits 0..3
            RenderState.colorMask(
                (colorMask and 1) != 0,
                (colorMask and 2) != 0,
                (colorMask and 4) != 0,
                (colorMask and 8) != 0
            )
            // Topology is written directly rather than through setPrimitiveTopologyGL, which puts
            // back the exact stored value.
            RenderState.topology = topology
            PipelineState.blendInfo.enabled = blendEnabled
            PipelineState.blendInfo.srcRgbFactor = srcRgb
            PipelineState.blendInfo.dstRgbFactor = dstRgb
            PipelineState.blendInfo.srcAlphaFactor = srcAlpha
            PipelineState.blendInfo.dstAlphaFactor = dstAlpha
            PipelineState.blendInfo.blendOp = blendOp
        }

        companion object {
            /**
             * Reads exactly the fields that restore writes; the colour mask comes in as the packed
             * int that restore unpacks.
             */
            fun capture(): SavedState {
                return SavedState(
                    depthTest = RenderState.depthTest,
                    depthMask = RenderState.depthMask,
                    cull = RenderState.cull,
                    logicOp = RenderState.logicOp,
                    colorMask = RenderState.getColorMask(),
                    topology = RenderState.topology,
                    blendEnabled = PipelineState.blendInfo.enabled,
                    srcRgb = PipelineState.blendInfo.srcRgbFactor,
                    dstRgb = PipelineState.blendInfo.dstRgbFactor,
                    srcAlpha = PipelineState.blendInfo.srcAlphaFactor,
                    dstAlpha = PipelineState.blendInfo.dstAlphaFactor,
                    blendOp = PipelineState.blendInfo.blendOp
                )
            }
        }
    }
}
