/*
 * Packs the blend settings kept in blendInfo and the flags kept in RenderState into the four ints
 * of a State. current() reads both sources on every call and caches nothing, so writes to either
 * between draws show up in the next State. GL enums become small indices: depth function and logic
 * op by their offset from the first enum of their range, blend factors by their position in a
 * fixed table.
 */
package gg.quavitia.graphite.pipeline

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL14

/**
 * Encodes the current GL-like state in the bit layouts RuntimeGraphicsPipelineFactory decodes.
 */
object PipelineState {
    // Blend factors hold GL enums; blendOp holds the decoder's operation index (0 = add).
    class BlendInfo {
        @JvmField var enabled = false
        @JvmField var srcRgbFactor = GL11.GL_ONE
        @JvmField var dstRgbFactor = GL11.GL_ZERO
        @JvmField var srcAlphaFactor = GL11.GL_ONE
        @JvmField var dstAlphaFactor = GL11.GL_ZERO
        @JvmField var blendOp = 0
    }

    class State(
        val assemblyRasterState: Int,
        val blendState: Int,
        val depthState: Int,
        val logicOpState: Int,
    )

    @JvmField
    val blendInfo = BlendInfo()

    // Index = the factory's BlendFactor value.
    private val BLEND_FACTORS = intArrayOf(
        GL11.GL_ZERO, GL11.GL_ONE, GL11.GL_SRC_COLOR, GL11.GL_ONE_MINUS_SRC_COLOR, GL11.GL_DST_COLOR,
        GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_DST_ALPHA,
        GL11.GL_ONE_MINUS_DST_ALPHA, GL14.GL_CONSTANT_COLOR, GL14.GL_ONE_MINUS_CONSTANT_COLOR,
        GL14.GL_CONSTANT_ALPHA, GL14.GL_ONE_MINUS_CONSTANT_ALPHA, GL11.GL_SRC_ALPHA_SATURATE,
    )

    fun current(): State {
        /**
         * With culling on, the value 2 goes at bit 24 of the assembly word; with culling off, 0
         * goes there.
         */
        val cull = if (RenderState.cull) 2 else 0
        /**
         * GL depth functions are consecutive from GL_NEVER, so GL_LESS gives 1 and GL_ALWAYS gives
         * 7. Any value outside that span falls back to 3, the offset of GL_LEQUAL.
         */
        val depthFunc = (RenderState.depthCompare - GL11.GL_NEVER).takeIf { it in 0..7 } ?: 3
        /**
         * Logic ops run from GL_CLEAR (0) to GL_SET (15), and anything outside that range falls
         * back to 3, the offset of GL_COPY.
         */
        val logicOp = (RenderState.logicOpCode - GL11.GL_CLEAR).takeIf { it in 0..15 } ?: 3
        /**
         * The blend word holds four 5-bit factor indices at bits 0, 5, 10 and 15, the op at bit 20
         * and the enable flag at bit 24. For example, SRC_ALPHA over ONE_MINUS_SRC_ALPHA gives 6 |
         * (7 shl 5) = 230 in the low bits.
         */
        return State(
            assemblyRasterState = RenderState.topology or (cull shl 24),
            blendState = factor(blendInfo.srcRgbFactor) or (factor(blendInfo.dstRgbFactor) shl 5) or
                (factor(blendInfo.srcAlphaFactor) shl 10) or (factor(blendInfo.dstAlphaFactor) shl 15) or
                (blendInfo.blendOp shl 20) or (if (blendInfo.enabled) 0x0100_0000 else 0),
            depthState = (if (RenderState.depthTest) 1 else 0) or (if (RenderState.depthMask) 2 else 0) or (depthFunc shl 8),
            logicOpState = (if (RenderState.logicOp) 1 else 0) or (logicOp shl 8),
        )
    }

    /**
     * A GL enum that is not in the table maps to index 1, which is GL_ONE.
     */
    private fun factor(gl: Int): Int = BLEND_FACTORS.indexOf(gl).takeIf { it >= 0 } ?: 1
}
