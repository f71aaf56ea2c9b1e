package gg.quavitia.graphite.accessibility

import gg.quavitia.graphite.Game
import net.minecraft.unmapped.C_95462098
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display

class CursorTest {
    /**
     * cursorType is static, hence the null receiver; it is the cursor requested for the current
     * frame.
     */
    private fun requested() = Cursor::class.java.getDeclaredField("cursorType").apply { isAccessible = true }.get(null)

    /** Puts the window's cursor at ([x], [y]) counted from the top left. */
    private fun pointAt(x: Int, y: Int) {
        // GLFW cursor positions count from the top left of the window's content area.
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

            // the text field converts the mouse (window pixels, y from the bottom) to the screen's GUI pixels
            Game.resize(640, 480) // GUI scale 2: the title screen's text field is at (60, 148), 200x20
            // GUI (250, 165) is inside x 60..260 and y 148..168.
            pointAt(2 * 250, 2 * 165) // over the field's right end
            Game.frames()
            assertEquals(CursorType.IBEAM, requested())
            pointAt(2 * 40, 2 * 160) // left of the field, where the unconverted position would fall inside it
            Game.frames()
            assertEquals(CursorType.ARROW, requested())
        } finally {
            // Restores the screen and the 320x240 size that the other tests index pixels by.
            client.f_70816363 = screen
            Game.resize(320, 240)
        }
    }
}
