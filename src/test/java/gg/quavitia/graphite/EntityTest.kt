/*
 * Drives a C_71252617 entity renderer directly and checks both the colour it writes into
 * RenderState.overlayColor and the pixels it draws. The first test captures a frame in which an
 * overlay is set before drawing one model part and cleared before drawing a second, then samples a
 * pixel in each part and one outside both. The second test reads the four overlay floats after
 * each renderer call, covering a glow override, the no-overlay cases, a team colour, no team, and
 * the final reset.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_37925375 as GlStateManager
import net.minecraft.unmapped.C_32232284
import net.minecraft.unmapped.C_40996800
import net.minecraft.unmapped.C_67186370
import net.minecraft.unmapped.C_71252617
import net.minecraft.unmapped.C_74425583
import net.minecraft.unmapped.C_94760802
import net.minecraft.unmapped.C_97595263
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL13

/** Untextured, unlit, unfogged flat drawing as the GUI pass sets it up. */
fun plainState() {
    GlStateManager.m_21251773()
    GlStateManager.m_96682108()
    GlStateManager.m_72824863()
    GlStateManager.m_04437956()
    GlStateManager.m_31619385()
    GlStateManager.m_79158255(GL13.GL_TEXTURE0)
    GlStateManager.m_20466433(0)
    GlStateManager.m_64365553(1f, 1f, 1f, 1f)
}

class EntityTest {
    /**
     * This renderer is shared by both tests and built on the client's text renderer; the first
     * access to Game.client starts the game.
     */
    private val renderer = C_71252617<C_74425583>(C_32232284(Game.client.textRenderer))

    /**
     * overlayColor's buffer holds four floats; each one is read at byte offset 4*i.
     */
    private fun overlay() = FloatArray(4) { RenderState.overlayColor.buffer.getFloat(it * 4) }.toList()

    @Test
    fun `model parts draw their cuboids directly, tinted by the hurt overlay`() {
        val hurt = C_74425583().apply { f_51635995 = 10 }
        // Each part gets one C_67186370 built from x, 20, 0, 100, 100, 1. The sampled pixels at x
        // 70 and x 230 fall inside the parts placed at 20 and 180.
        fun part(x: Float) = C_94760802().apply { f_14203554.add(C_67186370(x, 20f, 0f, 100f, 100f, 1f)) }
        val lightmap = RenderState.lightmapEnabled
        // The lightmap is switched off for the capture and restored in finally, even if the
        // capture or an assertion inside it throws.
        RenderState.lightmapEnabled = false
        val pixels = try {
            Game.capture {
                plainState()
                // A true result is the case in which an overlay was set; the second test pairs
                // false with an all-zero overlay.
                assertTrue(renderer.m_07703373(hurt, 1f, true))
                part(20f).m_71968273(1f)
                // Called between the two parts, so only the first part is drawn with the overlay.
                renderer.m_61621617()
                part(180f).m_33949595(1f)
            }
        } finally {
            RenderState.lightmapEnabled = lightmap
        }
        // lerp(white, red, 0.3) on the left part, plain white on the right, the cleared black outside
        val hurtPixel = pixels[70 * 320 + 70]
        assertEquals(0xFF, hurtPixel shr 16 and 0xFF, "hurt part red")
        // Green is 255*(1-0.3) = 178.5, and the tolerance of 1 allows rounding either way.
        assertEquals(178.5, (hurtPixel shr 8 and 0xFF).toDouble(), 1.0, "hurt part green")
        assertEquals(0xFFFFFF, pixels[70 * 320 + 230] and 0xFFFFFF, "plain part")
        // This pixel is at x 150, y 200, below both parts.
        assertEquals(0, pixels[200 * 320 + 150] and 0xFFFFFF, "background")
    }

    @Test
    fun `overlay colour follows glow, hurt and team rules`() {
        val glowing = object : C_71252617<C_74425583>(C_32232284(Game.client.textRenderer)) {
            // The override returns 0x80336699: channels 0x33, 0x66 and 0x99 are 0.2, 0.4 and 0.6,
            // and alpha 0x80 is 128.
            override fun m_42124033(entity: C_74425583, brightness: Float, tickDelta: Float) = 0x80336699.toInt()
        }
        // glow without hurt: the glow colour, its alpha inverted
        assertTrue(glowing.m_07703373(C_74425583(), 1f, false))
        // The last value is 1 - 128/255, the inverted alpha.
        assertEquals(listOf(0.2f, 0.4f, 0.6f, 1f - 128 / 255f), overlay())
        // neither glowing nor hurt, and hurt without combined textures: nothing set
        renderer.m_61621617()
        assertFalse(renderer.m_07703373(C_74425583(), 1f, true))
        assertFalse(renderer.m_07703373(C_74425583().apply { f_74213954 = 5 }, 1f, false))
        assertEquals(listOf(0f, 0f, 0f, 0f), overlay())
        // a player's team colour code tints the name tag; no team is white
        val player = C_40996800().apply { team = C_97595263("\u00a7c") }
        assertTrue(renderer.m_88630402(player))
        assertEquals(listOf(1f, 85 / 255f, 85 / 255f, 1f), overlay())
        renderer.m_88630402(C_40996800())
        assertEquals(listOf(1f, 1f, 1f, 1f), overlay())
        // This call zeroes all four overlay floats again.
        renderer.m_04737958()
        assertEquals(listOf(0f, 0f, 0f, 0f), overlay())
    }
}
