// Stands in for Minecraft 1.8.9's TextureUtil: GL texture names.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_88095733 {
    public static int m_92095050() {
        return GL11.glGenTextures();
    }

    public static void m_63913887(int texture) {
        GL11.glDeleteTextures(texture);
    }
}
