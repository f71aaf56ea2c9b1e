package gg.quavitia.graphite

import gg.quavitia.graphite.render.Panorama
import net.minecraft.unmapped.C_95462098
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class TitleScreenTest {
    @Test
    fun `the title screen draws the plain background without gradients`() {
        // Initialised at 320x240, the size the captured pixels are indexed by.
        val screen = C_95462098().apply { init(Game.client, 320, 240) }
        val pixels = Game.capture {
            plainState()
            screen.m_93956703(0, 0, 1f)
        }
        // the background quad is tinted 64 grey; the gradients would lighten the top and darken the bottom
        assertEquals(0x404040, pixels[10 * 320 + 10] and 0xFFFFFF, "top")
        assertEquals(0x404040, pixels[200 * 320 + 300] and 0xFFFFFF, "bottom")
        // The panorama must draw from the shared CUBE_MAP instance.
        assertSame(Panorama.CUBE_MAP, Panorama.PANORAMA.cubeMap)
    }
}
