// Stands in for LWJGL 2's DisplayMode as the game's LWJGL2-on-GLFW layer ships it: a window size.
package org.lwjgl.opengl;

public final class DisplayMode {
    private final int width;
    private final int height;

    public DisplayMode(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
