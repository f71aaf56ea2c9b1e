package gg.quavitia.graphite.accessibility

import gg.quavitia.graphite.Game
import net.minecraft.unmapped.C_16178213
import net.minecraft.unmapped.C_95462098
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display

class CursorTest {
    private fun requested() = Cursor::class.java.getDeclaredField("cursorType").apply { isAccessible = true }.get(null)

    /** Puts the window's cursor at ([x], [y]) counted from the top left. */
    private fun pointAt(x: Int, y: Int) {
        GLFW.glfwSetCursorPos(Display.getHandle(), x.toDouble(), y.toDouble())
    }

    @Test
    fun `hovered buttons and text fields request their cursors for the frame`() {
        val client = Game.client
        val screen = client.f_70816363
        client.displayScreen(C_95462098())
        try {
            pointAt(100, 115) // over the title screen's button
            Game.frames()
            assertEquals(CursorType.HAND, requested())
            pointAt(5, 5) // each frame starts with the arrow
            Game.frames()
            assertEquals(CursorType.ARROW, requested())
        } finally {
            client.f_70816363 = screen
        }
        // the text field compares the window's mouse position, y counted from the bottom
        val field = C_16178213(client.textRenderer, 10, 50, 100, 20)
        pointAt(20, Display.getHeight() - 1 - 55)
        field.m_30049367()
        assertEquals(CursorType.IBEAM, requested())
        Cursor.beginFrame()
        pointAt(20, Display.getHeight() - 1 - 80)
        field.m_30049367()
        assertEquals(CursorType.ARROW, requested())
    }
}
