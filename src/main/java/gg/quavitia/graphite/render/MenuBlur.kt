/*
 * Fades a blur in over roughly a third of a second while the current f_70816363 is not a
 * C_95462098, and fades it out at the same rate otherwise. While the fade is above a small
 * threshold, it draws one or more fullscreen "menu_blur" triangles onto the Minecraft framebuffer.
 * renderIfNeeded is meant to run once per frame inside a recording Renderer, and it measures the
 * time between calls through lastTimeMs. Each pass saves cull, depth-test, blend and topology
 * state, sets its own, draws, and then writes the saved values back.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState

import kotlin.math.max
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_95462098

import org.lwjgl.opengl.GL11

object MenuBlur {
    /**
     * Stays within 0..1, because each step moves toward a target of 0 or 1 and is clamped at that
     * target.
     */
    private var fadeProgress: Float = 0f
    /**
     * Zero means there has been no previous frame, so the first call measures a delta of zero
     * instead of the whole epoch time.
     */
    private var lastTimeMs: Long = 0L
    /**
     * Progress per second: a 50 ms frame moves the fade by 0.15, so going from 0 to 1 takes about
     * 333 ms.
     */
    private const val FADE_SPEED: Float = 3.0f
    private const val BLUR_RADIUS: Float = 3.0f
    private const val BLUR_PASSES: Int = 5

    @JvmStatic
    fun init() {}

    @JvmStatic
    fun getInstance(): MenuBlur = this

    fun renderIfNeeded() {
        val minecraft = Minecraft.m_20213497()
        // Returning here leaves lastTimeMs unchanged, so the first recorded frame afterwards sees
        // the whole gap as its delta; the clamp below keeps that from overshooting.
        if (!Renderer.isRecording()) return

        val now = System.currentTimeMillis()
        if (lastTimeMs == 0L) lastTimeMs = now
        val deltaTime = (now - lastTimeMs) / 1000.0f
        lastTimeMs = now

        val shouldBlur = minecraft.f_70816363 !is C_95462098
        val targetProgress = if (shouldBlur) 1.0f else 0.0f
        fadeProgress = when {
            fadeProgress < targetProgress -> (fadeProgress + deltaTime * FADE_SPEED).coerceAtMost(targetProgress)
            fadeProgress > targetProgress -> (fadeProgress - deltaTime * FADE_SPEED).coerceAtLeast(targetProgress)
            else -> fadeProgress
        }
        // Below this threshold the fade counts as fully out and nothing is drawn.
        if (fadeProgress <= 0.001f) return

        // The pass count scales with the fade but is at least one: a fade of 0.5 gives 2.5, which
        // rounds to 3; a fade of 0.05 gives 0, which is raised to 1; a full fade gives 5.
        val passes = max(1, (BLUR_PASSES * fadeProgress).roundToInt())
        repeat(passes) { pass ->
            val radius = BLUR_RADIUS * (pass + 1) * fadeProgress
            doBlurPass(radius)
        }
    }

    private fun doBlurPass(radius: Float) {
        val wasCullEnabled = RenderState.cull
        val wasDepthTestEnabled = RenderState.depthTest
        val wasBlendEnabled = PipelineState.blendInfo.enabled
        val oldSrcRgbFactor = PipelineState.blendInfo.srcRgbFactor
        val oldDstRgbFactor = PipelineState.blendInfo.dstRgbFactor
        val oldSrcAlphaFactor = PipelineState.blendInfo.srcAlphaFactor
        val oldDstAlphaFactor = PipelineState.blendInfo.dstAlphaFactor
        val oldBlendOp = PipelineState.blendInfo.blendOp
        val oldTopology = RenderState.topology

        RenderState.disableCull()
        RenderState.disableDepthTest()
        RenderState.enableBlend()
        // RGB uses standard alpha blending, while the alpha channel adds the source alpha onto the
        // destination alpha scaled by one minus the source alpha.
        RenderState.blendFuncSeparate(
            GL11.GL_SRC_ALPHA,
            GL11.GL_ONE_MINUS_SRC_ALPHA,
            GL11.GL_ONE,
            GL11.GL_ONE_MINUS_SRC_ALPHA
        )
        RenderState.setPrimitiveTopologyGL(GL11.GL_TRIANGLES)

        val framebuffer = Minecraft.m_20213497().m_17688331()
        framebuffer.m_69513026()
        GraphiteDraw.drawFullscreenTriangle("menu_blur")

        PipelineState.blendInfo.enabled = wasBlendEnabled
        PipelineState.blendInfo.srcRgbFactor = oldSrcRgbFactor
        PipelineState.blendInfo.dstRgbFactor = oldDstRgbFactor
        PipelineState.blendInfo.srcAlphaFactor = oldSrcAlphaFactor
        PipelineState.blendInfo.dstAlphaFactor = oldDstAlphaFactor
        PipelineState.blendInfo.blendOp = oldBlendOp
        RenderState.topology = oldTopology
        if (wasCullEnabled) RenderState.enableCull() else RenderState.disableCull()
        if (wasDepthTestEnabled) RenderState.enableDepthTest() else RenderState.disableDepthTest()
    }

    /**
     * After this call, the next renderIfNeeded starts the fade from zero with a zero delta.
     */
    fun resetFade() {
        fadeProgress = 0f
        lastTimeMs = 0L
    }
}
