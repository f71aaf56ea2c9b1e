/*
 * Draws "Hé" once with the game's text renderer, then checks the returned end x and the coloured
 * pixels of each glyph's quad. The unicode font's size byte for é is patched through reflection
 * before the draw and zeroed afterwards. The lightmap is turned off for the draw and restored,
 * both in finally, so later tests see the original state.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_23014920
import net.minecraft.unmapped.C_37925375 as GlStateManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextTest {
    @Test
    fun `text draws a quad per glyph of the default and unicode fonts`() {
        val font = Game.client.textRenderer
        // the game reads the unicode glyph sizes from glyph_sizes.bin: é spans columns 3 to 12 of its cell
        val sizes = C_23014920::class.java.getDeclaredField("f_90606761").apply { isAccessible = true }.get(font) as ByteArray
        // High nibble 3 is the first column and low nibble 0xC (12) the last, matching the span
        // described above.
        sizes[0xE9] = 0x3C
        val lightmap = RenderState.lightmapEnabled
        RenderState.lightmapEnabled = false
        var end = 0
        val pixels = try {
            Game.capture {
                GlStateManager.m_21251773()
                GlStateManager.m_72824863()
                GlStateManager.m_04437956()
                GlStateManager.m_31619385()
                GlStateManager.m_33736929()
                end = font.drawString("H\u00e9", 10f, 20f, 0xFFFF8040.toInt())
                GlStateManager.m_64365553(1f, 1f, 1f, 1f)
            }
        } finally {
            sizes[0xE9] = 0
            RenderState.lightmapEnabled = lightmap
        }
        // drawString returns the x where drawing stopped: the start x of 10 plus both glyphs'
        // advances gives 22.
        assertEquals(22, end)
        // 'H' covers x 10..14, 'é' x 16..20, both rows 20..27
        fun rgb(x: Int, y: Int) = pixels[y * 320 + x] and 0xFFFFFF
        assertEquals(listOf(0xFF8040, 0xFF8040, 0, 0xFF8040, 0xFF8040, 0), listOf(10, 14, 15, 16, 20, 21).map { rgb(it, 24) })
        assertEquals(listOf(0, 0xFF8040, 0xFF8040, 0), listOf(19, 20, 27, 28).map { rgb(12, it) })
    }
}
