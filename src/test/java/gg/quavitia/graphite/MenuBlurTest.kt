package gg.quavitia.graphite

import gg.quavitia.graphite.render.textures.Textures
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_95462098
import net.minecraft.unmapped.Dimension
import net.minecraft.unmapped.Gui
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

class MenuBlurTest {
    private val client = Game.client

    /** Reads the framebuffer's texture as the game does, after the screen's own drawing. */
    private fun readsScene(screen: C_85740840) = object : C_85740840() {
        // Passes the wrapper's own size on, so the wrapped screen lays out at the same size.
        override fun init() = screen.init(client, width, height)

        override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
            screen.m_93956703(mouseX, mouseY, tickDelta)
            client.m_17688331().m_69513026()
        }
    }

    /** Shows [screen] over [world] for [frames] frames, after a frame without a screen; returns the last frame's scene. */
    private fun shown(world: C_34399650?, screen: C_85740840, frames: Int): IntArray {
        client.f_26407825 = world
        // One frame without a screen, so the menu shown next starts its fade from the beginning.
        client.f_70816363 = null
        Game.frames()
        client.displayScreen(readsScene(screen))
        repeat(frames) {
            // Frames are spaced at least 25 ms apart: 20 frames cover 500 ms or more.
            Thread.sleep(25)
            Game.frames()
        }
        client.f_26407825 = null
        return Game.captureTexture(Textures.MAIN_TARGET_TEXTURE, 320, 240)
    }

    /**
     * Largest difference among the three low bytes (shifts 0, 8, 16); the top byte is ignored.
     */
    private fun difference(a: Int, b: Int) = (0..16 step 8).maxOf { abs((a shr it and 0xFF) - (b shr it and 0xFF)) }

    /** The largest channel difference between horizontal neighbours right of the square. */
    private fun sharpest(pixels: IntArray) = (0 until 240).maxOf { y -> (110 until 319).maxOf { x -> difference(pixels[y * 320 + x], pixels[y * 320 + x + 1]) } }

    @Test
    fun `an open screen over a world blurs the scene behind its widgets, and the title screen stays sharp`() {
        val (world, screen) = client.f_26407825 to client.f_70816363
        try {
            val square = object : C_85740840() {
                override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) = Gui.fill(50, 50, 100, 100, 0xFF000000.toInt())
            }
            val scene = C_34399650(Dimension(0f, false))
            // the first frame of a menu starts its fade: the scene is still sharp
            val sharp = shown(scene, square, 1)
            val blurred = shown(scene, square, 20)
            assertTrue(sharpest(sharp) > 100)
            assertTrue(sharpest(blurred) < 40)
            // the square, drawn after the blur, keeps its edge
            assertEquals(0, blurred[75 * 320 + 99] and 0xFFFFFF)
            assertTrue(difference(blurred[75 * 320 + 99], blurred[75 * 320 + 100]) > 100)

            val title = C_95462098()
            // Without a world, frame 1 and frame 20 must be identical: no blur fades in.
            assertArrayEquals(shown(null, title, 1), shown(null, title, 20))
        } finally {
            client.f_26407825 = world
            client.f_70816363 = screen
        }
    }
}
