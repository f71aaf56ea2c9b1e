/*
 * Checks the Lightmap. Running a frame with a world set makes it available, binds its image to the
 * light texture unit and turns on RenderState.lightmapEnabled. Lightmap.dispatch turns light
 * levels and effect factors into texel colours and skips the upload when its input has not
 * changed. texel reads the texel at index sky × 16 + block from the image and splits it into four
 * bytes, lowest first.
 */
package gg.quavitia.graphite.render.world

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.textures.pixels
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.Dimension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.system.MemoryUtil

class LightmapTest {
    private fun texel(sky: Int, block: Int): List<Int> =
        Lightmap.getLightmapImage().pixels()[sky * 16 + block].let { c -> List(4) { c ushr (it * 8) and 0xFF } }

    @Test
    fun `a frame with a world uploads the lightmap as the light texture`() {
        val client = Game.client
        // The world is set only for this one frame and cleared in finally so later tests run
        // without one.
        client.f_26407825 = C_34399650(Dimension(0.1f, false))
        try {
            Game.frames()
        } finally {
            client.f_26407825 = null
        }
        assertTrue(Lightmap.isAvailable())
        assertSame(Lightmap.getLightmapImage(), Textures.getBoundTexture(Textures.LIGHT_UNIT))
        assertTrue(RenderState.lightmapEnabled)
        assertEquals(listOf(56, 45, 39, 255), texel(0, 0))
        assertEquals(listOf(252, 252, 252, 255), texel(15, 15))
    }

    @Test
    fun `lightmap colours follow dimension, night vision, darkness, gamma and lightning, and unchanged input skips the upload`() {
        Game.client
        Lightmap.init()
        val dark = FloatArray(16)
        val skyOnly = FloatArray(16).also { it[15] = 1f }
        // The two arguments after levels stay 0 throughout, and the texel read is (sky, 0).
        fun texel(levels: FloatArray, sky: Int, blend: Float = 0f, gamma: Float = 0f, nightVision: Float = 0f, lightning: Float = 0f, dimension: Int = 0): List<Int> {
            Lightmap.dispatch(levels, 0f, 0f, blend, gamma, nightVision, lightning, dimension)
            return texel(sky, 0)
        }
        assertEquals(listOf(15, 15, 15, 255), texel(dark, 0), "overworld")
        assertEquals(listOf(62, 76, 69, 255), texel(dark, 0, dimension = 1), "nether")
        assertEquals(listOf(200, 252, 226, 255), texel(dark, 0, nightVision = 1f, dimension = 1), "night vision")
        assertEquals(listOf(13, 12, 12, 255), texel(dark, 0, blend = 1f), "darkness")
        assertEquals(listOf(36, 36, 36, 255), texel(dark, 0, gamma = 1f), "gamma")
        assertEquals(listOf(19, 19, 27, 255), texel(skyOnly, 15), "sky light")
        assertEquals(listOf(97, 97, 250, 255), texel(skyOnly, 15, lightning = 1f), "lightning")

        // Zeros written straight into the image stay put when dispatch gets the same input as the
        // last call, which shows that no upload happened. A changed input writes the texel again.
        val zeros = MemoryUtil.memCalloc(16 * 16 * 4)
        Lightmap.getLightmapImage().uploadSubTextureAsync(0, 16, 16, 0, 0, 0, 0, 0, zeros)
        MemoryUtil.memFree(zeros)
        assertEquals(listOf(0, 0, 0, 0), texel(skyOnly, 15, lightning = 1f), "same input, no upload")
        assertEquals(listOf(19, 19, 27, 255), texel(skyOnly, 15), "changed input")
    }
}
