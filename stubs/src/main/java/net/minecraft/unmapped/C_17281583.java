// Stands in for Minecraft 1.8.9's WorldVertexBufferUploader: draws a finished buffer builder.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_17281583 {
    // the game also sets the client-side vertex arrays from the format here
    public void m_56354013(C_93396801 buffer) {
        if (buffer.m_34710145() > 0) GL11.glDrawArrays(buffer.m_06051074(), 0, buffer.m_34710145());
    }
}
