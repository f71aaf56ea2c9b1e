/*
 * Maps each cursor kind to a GLFW standard cursor handle. The handles are created once, when the
 * enum class first initializes, so GLFW must already be initialized by then.
 */
package gg.quavitia.graphite.accessibility

import org.lwjgl.glfw.GLFW

enum class CursorType(val cursorId : Long) {
    HAND(GLFW.glfwCreateStandardCursor(GLFW.GLFW_HAND_CURSOR)),
    IBEAM(GLFW.glfwCreateStandardCursor(GLFW.GLFW_IBEAM_CURSOR)),
    RESIZEY(GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_NS_CURSOR)),
    RESIZEX(GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_EW_CURSOR)),
    ARROW(GLFW.glfwCreateStandardCursor(GLFW.GLFW_ARROW_CURSOR));
}
