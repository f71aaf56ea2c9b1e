/*
 * Draws through the game's tessellator and inspects both the captured pixels and the index buffers
 * that GraphiteDraw caches per mode and index type. The first test draws one quad with each of two
 * vertex formats, with fog set to cover everything, and expects exactly one of them to be fogged.
 * The second test draws each GL mode and reads the cached 16-bit indices back through reflection.
 * It then checks that lines and triangles add no cached list, and that a bad quad count or
 * GL_POLYGON throws. get() reaches private fields by name, so renaming those fields breaks these
 * tests.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.render.Renderer
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444
import net.prismclient.vulkan.api.types.enum_.IndexType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryUtil

class ImmediateDrawTest {
    /**
     * Reads a field declared on owner's own class by name, bypassing private access; inherited
     * fields are not found, and a missing name throws NoSuchFieldException.
     */
    private fun get(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    // A tessellator draw of `count` vertices from x = `left`, one unit wide, as the game issues it.
    private fun draw(mode: Int, count: Int, format: C_26773790 = C_90362304.f_63729920, left: Double = 0.0) {
        val tessellator = C_96603444.m_23865043()
        val buffer = tessellator.m_74061400()
        buffer.m_90389466(mode, format)
        repeat(count) {
            // For it = 0..3 this yields (0,0), (1,0), (1,1), (0,1), a unit square starting at
            // left.
            val x = left + (it / 2 xor it % 2)
            val y = (it / 2).toDouble()
            buffer.m_07150154(x, y, 0.0)
            // Only the f_42968381 format gets an m_37170459(0.5, 0.5) call per vertex.
            if (format === C_90362304.f_42968381) buffer.m_37170459(0.5, 0.5)
            buffer.m_27858740()
        }
        tessellator.m_70070273()
    }

    @Test
    fun `tessellator quads draw through the gui and world pipelines with pushed colour, matrices and white texture`() {
        val pixels = Game.capture {
            // The state is saved as a mixed list and cast back on restore, in this order: depth
            // test, blend, fog start, fog end, depth compare.
            val state = listOf(RenderState.depthTest, PipelineState.blendInfo.enabled, RenderSystem.getFogStart(), RenderSystem.getFogEnd(), RenderState.depthCompare)
            val texture = GLTextureBridge.getBoundTexture(0)
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_55305366()
            C_37925375.m_89802155()
            // The quad drawn from x 0 covers pixels[0] and the one drawn from x 1 covers the last
            // pixel of row 0; these are the two pixels sampled below.
            C_37925375.m_80062613(0.0, 2.0, 1.0, 0.0, -1.0, 1.0)
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
            C_37925375.m_55305366()
            C_37925375.m_89802155()
            C_37925375.m_72824863()
            // fog that hides everything: only the world pipeline applies it
            C_37925375.m_95177463()
            C_37925375.m_66720540(-2f)
            C_37925375.m_72576272(-1f)
            C_37925375.m_64365553(0f, 0f, 1f, 0.5f)
            C_37925375.m_20466433(0)
            C_37925375.m_21251773()
            draw(GL11.GL_QUADS, 4, C_90362304.f_42968381)
            C_37925375.m_62426402()
            C_37925375.m_85656715(GL11.GL_ALWAYS)
            draw(GL11.GL_QUADS, 4, left = 1.0)

            C_37925375.m_64365553(1f, 1f, 1f, 1f)
            C_37925375.m_20466433(texture)
            C_37925375.m_31619385()
            C_37925375.m_66720540(state[2] as Float)
            C_37925375.m_72576272(state[3] as Float)
            C_37925375.m_85656715(state[4] as Int)
            if (state[1] as Boolean) C_37925375.m_94088189()
            if (state[0] as Boolean) C_37925375.m_62426402() else C_37925375.m_21251773()
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
        }
        // left, gui: the pushed shader colour times the white texture; right, world: fogged to the (black) fog colour
        val (left, right) = pixels[0] to pixels[GraphiteInterop.swapchainWidth() - 1]
        assertEquals(0x0000FF to 0, (left and 0xFFFFFF) to (right and 0xFFFFFF), "%08x %08x".format(left, right))
        // The colour's alpha is 0.5, and 0.5*255 = 127.5, so either rounding, 127 or 128, is
        // accepted.
        assertTrue(left ushr 24 in 127..128 && right ushr 24 in 127..128, "%08x %08x".format(left, right))
    }

    private fun indices(mode: Int, count: Int): List<Int> {
        // Picks the cached entry whose key has this mode and the UnsignedShort index type; first()
        // throws NoSuchElementException if the draw cached no such entry.
        val cached = (get(GraphiteDraw, "indexBuffers") as Map<*, *>).entries
            .first { get(it.key!!, "mode") == mode && get(it.key!!, "indexType") == IndexType.UnsignedShort }.value!!
        // Each index takes two bytes; the bytes are read into native memory, decoded, and the
        // memory is freed.
        val bytes = MemoryUtil.memAlloc(count * 2)
        (get(cached, "buffer") as GraphiteGpuBuffer).read(MemoryUtil.memAddress(bytes), count * 2)
        return List(count) { bytes.getShort(it * 2).toInt() }.also { MemoryUtil.memFree(bytes) }
    }

    @Test
    fun `index lists are generated for each GL mode and bad vertex counts and modes are refused`() {
        Game.client
        // The draws run between beginFrame and endFrame, and the finally always ends the frame.
        Renderer.instance.beginFrame()
        try {
            // Quads of 8 vertices become 0,1,2 and 2,3,0, then the same shifted by 4. A strip of 5
            // swaps the first two vertices of every second triangle (2,1,3), and a fan pivots on
            // vertex 0.
            val expected = mapOf(
                GL11.GL_LINE_STRIP to (3 to listOf(0, 1, 1, 2)),
                GL11.GL_LINE_LOOP to (3 to listOf(0, 1, 1, 2, 2, 0)),
                GL11.GL_TRIANGLE_STRIP to (5 to listOf(0, 1, 2, 2, 1, 3, 2, 3, 4)),
                GL11.GL_TRIANGLE_FAN to (5 to listOf(0, 1, 2, 0, 2, 3, 0, 3, 4)),
                GL11.GL_QUADS to (8 to listOf(0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4)),
            )
            expected.forEach { (mode, case) ->
                draw(mode, case.first)
                assertEquals(case.second, indices(mode, case.second.size), "mode $mode")
            }
            draw(GL11.GL_LINE_LOOP, 1) // one vertex: no line, nothing to index
            draw(GL11.GL_LINES, 2)
            draw(GL11.GL_TRIANGLES, 3)
            // After the GL_LINES and GL_TRIANGLES draws, no cached key may have either of those
            // modes.
            val modes = (get(GraphiteDraw, "indexBuffers") as Map<*, *>).keys.map { get(it!!, "mode") }
            assertTrue(GL11.GL_LINES !in modes && GL11.GL_TRIANGLES !in modes, "$modes")

            // Six vertices are not a multiple of four, so quads must refuse them with
            // IllegalArgumentException; GL_POLYGON only has to throw some RuntimeException.
            assertThrows<IllegalArgumentException> { draw(GL11.GL_QUADS, 6) }
            assertThrows<RuntimeException> { draw(GL11.GL_POLYGON, 4) }
        } finally {
            Renderer.instance.endFrame()
        }
    }
}
