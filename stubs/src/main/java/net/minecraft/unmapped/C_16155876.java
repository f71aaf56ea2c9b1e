// Stands in for Minecraft 1.8.9's OpenGlHelper (GLX): GL capability flags and framebuffer helpers.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public class C_16155876 {
    /**
     * Fixed to the GL30 values; the game sets these in initializeTextures to the GL30, ARB or EXT
     * constants the driver supports.
     */
    public static int f_84571442 = GL30.GL_FRAMEBUFFER;
    public static int f_50936782 = GL30.GL_RENDERBUFFER;
    public static int f_03042584 = GL30.GL_COLOR_ATTACHMENT0;
    public static int f_16625824 = GL30.GL_DEPTH_ATTACHMENT;
    public static int f_41422453 = GL30.GL_FRAMEBUFFER_COMPLETE;
    public static int f_09605935 = GL30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
    public static int f_62634645 = GL30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
    public static int f_64457826 = GL30.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER;
    public static int f_63883116 = GL30.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER;
    private static boolean framebufferSupported;

    // initializeTextures: reads the GL capabilities; the window has no GL context, so none are there
    public static void m_66278306() {
        framebufferSupported = false;
    }

    public static boolean m_16091954() {
        return framebufferSupported;
    }

    public static void m_13601716(int texture) {
        // Always the GL13 call; the game uses the ARB entry point when only that extension exists.
        GL13.glActiveTexture(texture);
    }

    public static void m_37892106(int texture, float s, float t) {
        GL13.glMultiTexCoord2f(texture, s, t);
    }

    public static String m_24812603() {
        return Runtime.getRuntime().availableProcessors() + "x " + System.getProperty("os.arch");
    }

    public static void m_06725793(int target, int framebuffer) {
        if (framebufferSupported) GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void m_99919886(int target, int renderbuffer) {
        if (framebufferSupported) GL30.glBindRenderbuffer(target, renderbuffer);
    }

    public static void m_68927372(int renderbuffer) {
        if (framebufferSupported) GL30.glDeleteRenderbuffers(renderbuffer);
    }

    public static void m_34336064(int framebuffer) {
        if (framebufferSupported) GL30.glDeleteFramebuffers(framebuffer);
    }

    public static int m_25440982() {
        return framebufferSupported ? GL30.glGenFramebuffers() : -1;
    }

    public static int m_15601432() {
        return framebufferSupported ? GL30.glGenRenderbuffers() : -1;
    }

    public static void m_24921241(int target, int format, int width, int height) {
        if (framebufferSupported) GL30.glRenderbufferStorage(target, format, width, height);
    }

    public static void m_01372162(int target, int attachment, int rbTarget, int renderbuffer) {
        if (framebufferSupported) GL30.glFramebufferRenderbuffer(target, attachment, rbTarget, renderbuffer);
    }

    // without framebuffer objects the default framebuffer is the one bound, and it is complete
    public static int m_05519344(int target) {
        // The game's helper returns -1 here when framebuffers are unsupported.
        return framebufferSupported ? GL30.glCheckFramebufferStatus(target) : f_41422453;
    }

    public static void m_06264030(int target, int attachment, int texTarget, int texture, int level) {
        if (framebufferSupported) GL30.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }
}
