/*
 * Builds a green quad with the buffer builder and passes its bytes to a C_54305154 through
 * m_46516744. That buffer is then drawn inside a captured frame, and the test checks one pixel
 * inside the quad and one outside. The lightmap is switched off for the draw and restored in
 * finally, where m_84384479 is also called on the vertex buffer.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_54305154
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_93396801
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11

class VboTest {
    @Test
    fun `a vertex buffer uploads once and draws with the current matrices`() {
        val format = C_90362304.f_58409821
        val builder = C_93396801(256)
        builder.m_90389466(GL11.GL_QUADS, format)
        // The corners span x and y from 20 to 120, so pixel (70, 70) lies inside the quad and
        // (200, 70) lies outside it.
        for ((x, y) in listOf(20 to 120, 120 to 120, 120 to 20, 20 to 20)) {
            builder.m_07150154(x.toDouble(), y.toDouble(), 0.0).m_78017585(0, 255, 0, 255).m_27858740()
        }
        builder.finishDrawing()
        Game.client
        val vbo = C_54305154(format)
        vbo.m_46516744(builder.getByteBuffer())
        val lightmap = RenderState.lightmapEnabled
        RenderState.lightmapEnabled = false
        val pixels = try {
            Game.capture {
                plainState()
                vbo.m_74445395(GL11.GL_QUADS)
            }
        } finally {
            RenderState.lightmapEnabled = lightmap
            vbo.m_84384479()
        }
        assertEquals(0x00FF00, pixels[70 * 320 + 70] and 0xFFFFFF, "inside the quad")
        assertEquals(0, pixels[70 * 320 + 200] and 0xFFFFFF, "outside the quad")
    }
}
