// Stands in for the game's LWJGL2-on-GLFW Display: one GLFW window without a GL context (GLFW_NO_API).
package org.lwjgl.opengl;

import java.util.concurrent.locks.LockSupport;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.system.MemoryUtil;

public final class Display {
    private static DisplayMode mode = new DisplayMode(854, 480);
    private static String title = "Game";
    private static long handle;
    private static int width;
    private static int height;
    private static boolean resized;
    private static long nextFrame;

    private Display() {
    }

    public static void setDisplayMode(DisplayMode displayMode) {
        mode = displayMode;
        if (handle != 0L) GLFW.glfwSetWindowSize(handle, displayMode.getWidth(), displayMode.getHeight());
    }

    public static void setTitle(String newTitle) {
        title = newTitle;
        if (handle != 0L) GLFW.glfwSetWindowTitle(handle, newTitle);
    }

    public static void create() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("Unable to initialize GLFW");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(mode.getWidth(), mode.getHeight(), title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) throw new IllegalStateException("Unable to create the window");
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        width = w[0];
        height = h[0];
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, newWidth, newHeight) -> {
            width = newWidth;
            height = newHeight;
            resized = true;
        });
    }

    public static boolean isCreated() {
        return handle != 0L;
    }

    public static long getHandle() {
        return handle;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static boolean wasResized() {
        return resized;
    }

    // the GL version swaps buffers here too; with no GL context presenting is the renderer's
    public static void update() {
        resized = false;
        GLFW.glfwPollEvents();
    }

    public static boolean isCloseRequested() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    /**
     * LWJGL 2 returns at once for an fps of zero or less and sleeps and yields in adaptive steps.
     * Here the thread parks once until the next frame time, 16,666,666 ns apart at 60 fps, and an
     * fps of 0 throws ArithmeticException.
     */
    public static void sync(int fps) {
        long now = System.nanoTime();
        if (nextFrame > now) LockSupport.parkNanos(nextFrame - now);
        nextFrame = Math.max(nextFrame, now) + 1_000_000_000L / fps;
    }

    public static void destroy() {
        GLFW.glfwDestroyWindow(handle);
        handle = 0L;
        GLFW.glfwTerminate();
    }
}
