/*
 * Checks the matrix emulation behind C_37925375. Matrices built through its calls and through
 * gluPerspective must read back as floats and combine into RenderState.MVP after
 * RenderSystem.flushMatrices. Pops must never go below a stack's bottom entry, and each texture
 * unit must keep its own texture matrix. It also checks that alpha test state feeds
 * RenderState.alphaCutout and that fog changes raise RenderState.uniformStateVersion. Each test
 * restores what it changed in a finally block, because this state outlives the test.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.Game
import net.minecraft.unmapped.C_37925375
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.util.glu.Project

class MatrixTest {
    /**
     * The 16 floats come back in the same column-major order as JOML's Matrix4f.get, so the
     * results compare directly with JOML-built matrices.
     */
    private fun read(pname: Int): FloatArray {
        val buffer = BufferUtils.createFloatBuffer(16)
        C_37925375.m_29750671(pname, buffer)
        return FloatArray(16) { buffer.get(it) }
    }

    @Test
    fun `gluPerspective and GlStateManager transforms read back through getFloat and reach the MVP`() {
        Game.client
        C_37925375.m_76931806(GL11.GL_PROJECTION)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        Project.gluPerspective(90f, 2f, 1f, 3f)
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        C_37925375.m_36201038(1f, 2f, 3f)
        C_37925375.m_51248307(90f, 0f, 0f, 1f)
        C_37925375.m_77345436(2f, 2f, 2f)
        try {
            // gluPerspective(90, 2, 1, 3) in column-major order: f = 1/tan(45°) = 1, so [0] =
            // f/aspect = 0.5 and [5] = 1. Then [10] = (far+near)/(near-far) = 4/-2 = -2, [14] =
            // 2·far·near/(near-far) = 6/-2 = -3, and [11] = -1.
            val projection = floatArrayOf(0.5f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, -2f, -1f, 0f, 0f, -3f, 0f)
            // Built in the same order as the three transform calls above, with the 90 degrees
            // turned into radians.
            val modelView = Matrix4f().translate(1f, 2f, 3f).rotateZ(Math.PI.toFloat() / 2).scale(2f)
            assertArrayEquals(projection, read(GL11.GL_PROJECTION_MATRIX), 1e-5f)
            assertArrayEquals(modelView.get(FloatArray(16)), read(GL11.GL_MODELVIEW_MATRIX), 1e-5f)
            // MVP only holds the product after flushMatrices. The expected value is projection
            // times modelView, read as 16 floats at 4-byte steps from MVP's buffer.
            RenderSystem.flushMatrices()
            val mvp = Matrix4f().set(projection).mul(modelView).get(FloatArray(16))
            assertArrayEquals(mvp, FloatArray(16) { RenderState.MVP.buffer.getFloat(it * 4) }, 1e-5f)
        } finally {
            // Pops each stack this test used and leaves GL_MODELVIEW as the current mode.
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
        }
    }

    @Test
    fun `pops never empty a stack and each texture unit keeps its own texture matrix`() {
        Game.client
        try {
            for ((mode, pname) in listOf(GL11.GL_MODELVIEW to GL11.GL_MODELVIEW_MATRIX, GL11.GL_PROJECTION to GL11.GL_PROJECTION_MATRIX)) {
                C_37925375.m_76931806(mode)
                // Four pops are taken to reach the bottom entry; a fifth must leave that entry
                // unchanged.
                repeat(4) { C_37925375.m_23590488() }
                val bottom = read(pname)
                C_37925375.m_23590488()
                assertArrayEquals(bottom, read(pname))
            }
            // Unit 1's texture matrix gets an x translation of 0.5, stored at column-major index
            // 12. Unit 0's stays 0, and popping unit 1's stack returns it to 0.
            C_37925375.m_79158255(GL13.GL_TEXTURE1)
            C_37925375.m_76931806(GL11.GL_TEXTURE)
            C_37925375.m_55305366()
            C_37925375.m_36201038(0.5f, 0f, 0f)
            assertEquals(0.5f, read(GL11.GL_TEXTURE_MATRIX)[12])
            C_37925375.m_79158255(GL13.GL_TEXTURE0)
            assertEquals(0f, read(GL11.GL_TEXTURE_MATRIX)[12])
            C_37925375.m_79158255(GL13.GL_TEXTURE1)
            repeat(3) { C_37925375.m_23590488() }
            assertEquals(0f, read(GL11.GL_TEXTURE_MATRIX)[12])
        } finally {
            C_37925375.m_79158255(GL13.GL_TEXTURE0)
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
        }
    }

    @Test
    fun `alpha cutout follows the alpha test and func, and fog changes mark the pushed uniforms dirty`() {
        Game.client
        // Saved so the finally block can restore the alpha and fog state as it was.
        val alpha = Triple(RenderSystem.isAlphaTestEnabled(), RenderSystem.getAlphaFunc(), RenderSystem.getAlphaRef())
        val fog = floatArrayOf(RenderSystem.getFogStart(), RenderSystem.getFogEnd(), RenderSystem.getFogDensity())
        try {
            C_37925375.m_65692258()
            // With the alpha test on and a GREATER func, the cutout equals the reference.
            // GL_ALWAYS gives 0, as does a disabled test, and enabling again brings back the
            // stored 0.3.
            C_37925375.m_65380947(GL11.GL_GREATER, 0.1f)
            assertEquals(0.1f, RenderState.alphaCutout)
            C_37925375.m_65380947(GL11.GL_ALWAYS, 0.1f)
            assertEquals(0f, RenderState.alphaCutout)
            C_37925375.m_34926523()
            C_37925375.m_65380947(GL11.GL_GREATER, 0.3f)
            assertEquals(0f, RenderState.alphaCutout)
            C_37925375.m_65692258()
            assertEquals(0.3f, RenderState.alphaCutout)

            C_37925375.m_31619385()
            // Each fog change, whether the call with no arguments or the saved start, end and
            // density plus 1, must raise uniformStateVersion.
            for (change in listOf<() -> Unit>({ C_37925375.m_95177463() }, { C_37925375.m_66720540(fog[0] + 1f) },
                { C_37925375.m_72576272(fog[1] + 1f) }, { C_37925375.m_42286697(fog[2] + 1f) })) {
                val version = RenderState.uniformStateVersion
                change()
                assertTrue(RenderState.uniformStateVersion > version)
            }
            assertTrue(RenderSystem.isFogEnabled())
        } finally {
            C_37925375.m_65380947(alpha.second, alpha.third)
            if (alpha.first) C_37925375.m_65692258() else C_37925375.m_34926523()
            C_37925375.m_31619385()
            C_37925375.m_66720540(fog[0])
            C_37925375.m_72576272(fog[1])
            C_37925375.m_42286697(fog[2])
        }
    }
}
