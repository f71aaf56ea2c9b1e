/*
 * Runs chest, large chest, ender chest, skull and item-glint renderers, then checks the matrices
 * they leave behind. after() moves the texture and model-view matrices off identity with
 * m_36201038(3, 4, 5) and reads both matrices after rendering. A renderer that leaves its pushed
 * matrices unbalanced therefore shows up as a difference from the expected translation or
 * identity. Lighting, depth function, cull and the four blend factors are captured first and
 * written back at the end.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_29751036
import net.minecraft.unmapped.C_37925375 as GlStateManager
import net.minecraft.unmapped.C_54316295
import net.minecraft.unmapped.C_83623978
import net.minecraft.unmapped.C_84615110
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

class BlockEntityItemTest {
    /**
     * Fills 16 floats through m_29750671 for the given matrix name and builds a Matrix4f from
     * them.
     */
    private fun matrix(name: Int): Matrix4f {
        val buffer = BufferUtils.createFloatBuffer(16)
        GlStateManager.m_29750671(name, buffer)
        return Matrix4f(buffer)
    }

    /** Runs [render] with the model-view and texture matrices moved off identity; returns both afterwards, then restores them. */
    private fun after(render: () -> Unit): Pair<Matrix4f, Matrix4f> {
        // Touching client starts the game once, before any matrix call.
        Game.client
        for (mode in listOf(GL11.GL_TEXTURE, GL11.GL_MODELVIEW)) {
            GlStateManager.m_76931806(mode)
            GlStateManager.m_55305366()
            GlStateManager.m_36201038(3f, 4f, 5f)
        }
        render()
        // Both matrices are read before the loop runs m_23590488 on each stack, so the result
        // reflects only what the renderer did.
        return (matrix(GL11.GL_MODELVIEW_MATRIX) to matrix(GL11.GL_TEXTURE_MATRIX)).also {
            for (mode in listOf(GL11.GL_TEXTURE, GL11.GL_MODELVIEW)) {
                GlStateManager.m_76931806(mode)
                GlStateManager.m_23590488()
            }
        }
    }

    @Test
    fun `block entity and item renderers reset the matrices they push`() {
        val identity = Matrix4f()
        // These values are saved because the renderers change them; they are restored at the end
        // of the test.
        val (lighting, depthFunc, cull) = Triple(RenderState.lightingEnabled, RenderState.depthCompare, RenderState.cull)
        val blend = PipelineState.blendInfo.run { intArrayOf(srcRgbFactor, dstRgbFactor, srcAlphaFactor, dstAlphaFactor) }
        // the destroy-stage texture pushes are reset; the model-view keeps the camera
        val camera = Matrix4f().translate(3f, 4f, 5f)
        assertEquals(camera to identity, after { C_54316295().m_74545598(1.0, 2.0, 3.0, 0f, 0) }, "chest")
        assertEquals(camera to identity, after { C_54316295().apply { large = true }.m_74545598(1.0, 2.0, 3.0, 0f, 0) }, "large chest")
        // For the ender chest and the item glint, only the texture matrix is checked.
        assertEquals(identity, after { C_83623978().m_08145964(1.0, 2.0, 3.0, 0f, 0) }.second, "ender chest texture")
        assertEquals(camera to identity, after { C_29751036().m_95502655(1f, 2f, 3f, 90f, 0) }, "skull")
        assertEquals(identity, after { C_84615110().m_39732831() }.second, "item glint texture")
        RenderState.setLightingEnabled(lighting)
        RenderState.depthFunc(depthFunc)
        if (cull) RenderState.enableCull()
        RenderState.blendFuncSeparate(blend[0], blend[1], blend[2], blend[3])
    }
}
