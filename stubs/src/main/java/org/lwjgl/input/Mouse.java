// Stands in for the game's LWJGL2-on-GLFW Mouse: the cursor position, y counted from the bottom.
package org.lwjgl.input;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.Display;

public final class Mouse {
    private Mouse() {
    }

    public static int getX() {
        double[] x = new double[1];
        GLFW.glfwGetCursorPos(Display.getHandle(), x, null);
        return (int) x[0];
    }

    public static int getY() {
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(Display.getHandle(), null, y);
        return Display.getHeight() - 1 - (int) y[0];
    }

    public static void setCursorPosition(int x, int y) {
        GLFW.glfwSetCursorPos(Display.getHandle(), x, Display.getHeight() - 1 - y);
    }
}
