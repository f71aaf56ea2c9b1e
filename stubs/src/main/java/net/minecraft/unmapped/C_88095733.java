// Stands in for Minecraft 1.8.9's TextureUtil: GL texture names and texture uploads, with the game's GL bodies.
// The mod pins m_92095050 and m_63913887 only; allocateTextureImpl, uploadTexture, uploadTextureMipmap and
// uploadTextureSub are the game's methods under names chosen here.
package net.minecraft.unmapped;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class C_88095733 {
    public static int m_92095050() {
        return GL11.glGenTextures();
    }

    public static void m_63913887(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public static void allocateTextureImpl(int texture, int mipLevels, int width, int height) {
        m_63913887(texture);
        C_37925375.m_20466433(texture);
        for (int level = 0; level <= mipLevels; level++) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA, width >> level, height >> level, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
        }
    }

    public static void uploadTexture(int texture, int[] data, int width, int height) {
        C_37925375.m_20466433(texture);
        uploadTextureSub(0, data, width, height, 0, 0, false, false, false);
    }

    // a sprite's levels into the bound texture
    public static void uploadTextureMipmap(int[][] data, int width, int height, int x, int y, boolean blur, boolean clamp) {
        for (int level = 0; level < data.length; level++) {
            uploadTextureSub(level, data[level], width >> level, height >> level, x >> level, y >> level, blur, clamp, data.length > 1);
        }
    }

    private static void uploadTextureSub(int level, int[] data, int width, int height, int x, int y, boolean blur, boolean clamp, boolean mipmap) {
        IntBuffer pixels = BufferUtils.createIntBuffer(width * height).put(data, 0, width * height);
        pixels.flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, x, y, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
    }
}
