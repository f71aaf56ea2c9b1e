// Stands in for Minecraft 1.8.9's GLAllocation: display list names.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_02041937 {
    public static synchronized int m_20884853(int range) {
        return GL11.glGenLists(range);
    }

    public static synchronized void m_85760970(int list, int range) {
        GL11.glDeleteLists(list, range);
    }

    public static synchronized void m_01064782(int list) {
        m_85760970(list, 1);
    }
}
