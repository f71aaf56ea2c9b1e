/*
 * Picks one cursor shape per frame: beginFrame resets it to the arrow, each request overwrites it,
 * and endFrame applies the last request to the window.
 */
package gg.quavitia.graphite.accessibility

import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display

object Cursor {
    private var cursorType : CursorType = CursorType.ARROW

    @JvmStatic
    fun beginFrame() {
        cursorType = CursorType.ARROW
    }

    @JvmStatic
    fun endFrame() {
        GLFW.glfwSetCursor(Display.getHandle(), cursorType.cursorId)
    }

    @JvmStatic
    fun request(type: CursorType) {
        cursorType = type
    }
}
