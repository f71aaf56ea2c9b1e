// Stands in for Minecraft 1.8.9's VertexBuffer (a GL vertex buffer object of one format).
package net.minecraft.unmapped;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;

public class C_54305154 {
    private final C_26773790 f_18341626;
    private int f_94975936;
    // the game generates the buffer name here; there is no GL context
    private int glBufferId;

    public C_54305154(C_26773790 format) {
        this.f_18341626 = format;
    }

    public void m_25220251() {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.glBufferId);
    }

    public void m_05909485() {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public void m_46516744(ByteBuffer data) {
        this.m_25220251();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        this.m_05909485();
        this.f_94975936 = data.limit() / this.f_18341626.m_87337626();
    }

    public void m_74445395(int mode) {
        GL11.glDrawArrays(mode, 0, this.f_94975936);
    }

    public void m_84384479() {
        GL15.glDeleteBuffers(this.glBufferId);
    }
}
