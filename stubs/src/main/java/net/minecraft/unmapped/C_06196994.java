// Stands in for Minecraft 1.8.9's Framebuffer: an FBO with colour texture and depth renderbuffer.
package net.minecraft.unmapped;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;

public class C_06196994 {
    public int f_30707394;
    public int f_78498832;
    public int f_18064323;
    public int f_76989541;
    public boolean f_96980549;
    public int f_51909452 = -1;
    public int f_20238287 = -1;
    public int f_51232769 = -1;
    public float[] f_74402786 = new float[] {1.0F, 1.0F, 1.0F, 0.0F};
    public int f_48245771;

    public C_06196994(int width, int height, boolean useDepth) {
        this.f_96980549 = useDepth;
        this.m_30370457(width, height);
    }

    public void m_30370457(int width, int height) {
        if (!C_16155876.m_16091954()) {
            this.f_18064323 = width;
            this.f_76989541 = height;
        } else {
            C_37925375.m_62426402();
            if (this.f_51909452 >= 0) this.m_31065883();
            this.m_70812120(width, height);
            this.m_76980948();
            C_16155876.m_06725793(C_16155876.f_84571442, 0);
        }
    }

    public void m_31065883() {
        if (C_16155876.m_16091954()) {
            this.m_45321787();
            this.m_15841644();
            if (this.f_51232769 > -1) C_16155876.m_68927372(this.f_51232769);
            if (this.f_20238287 > -1) C_88095733.m_63913887(this.f_20238287);
            if (this.f_51909452 > -1) C_16155876.m_34336064(this.f_51909452);
            this.f_51232769 = this.f_20238287 = this.f_51909452 = -1;
        }
    }

    public void m_70812120(int width, int height) {
        this.f_18064323 = this.f_30707394 = width;
        this.f_76989541 = this.f_78498832 = height;
        if (!C_16155876.m_16091954()) {
            this.m_28431709();
            return;
        }
        this.f_51909452 = C_16155876.m_25440982();
        this.f_20238287 = C_88095733.m_92095050();
        if (this.f_96980549) this.f_51232769 = C_16155876.m_15601432();
        this.m_03839693(GL11.GL_NEAREST);
        C_37925375.m_20466433(this.f_20238287);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        C_16155876.m_06725793(C_16155876.f_84571442, this.f_51909452);
        C_16155876.m_06264030(C_16155876.f_84571442, C_16155876.f_03042584, GL11.GL_TEXTURE_2D, this.f_20238287, 0);
        if (this.f_96980549) {
            C_16155876.m_99919886(C_16155876.f_50936782, this.f_51232769);
            C_16155876.m_24921241(C_16155876.f_50936782, 33190, width, height);
            C_16155876.m_01372162(C_16155876.f_84571442, C_16155876.f_16625824, C_16155876.f_50936782, this.f_51232769);
        }
        this.m_28431709();
        this.m_45321787();
    }

    public void m_03839693(int filter) {
        if (C_16155876.m_16091954()) {
            this.f_48245771 = filter;
            C_37925375.m_20466433(this.f_20238287);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            C_37925375.m_20466433(0);
        }
    }

    public void m_76980948() {
        int status = C_16155876.m_05519344(C_16155876.f_84571442);
        // Unlike the game, which gives a named message for each incomplete status it knows and a
        // generic one otherwise, this stub throws one message that carries only the status number.
        if (status != C_16155876.f_41422453) throw new RuntimeException("glCheckFramebufferStatus returned " + status);
    }

    public void m_69513026() {
        if (C_16155876.m_16091954()) C_37925375.m_20466433(this.f_20238287);
    }

    public void m_45321787() {
        if (C_16155876.m_16091954()) C_37925375.m_20466433(0);
    }

    public void m_33031986(boolean setViewport) {
        if (C_16155876.m_16091954()) {
            C_16155876.m_06725793(C_16155876.f_84571442, this.f_51909452);
            if (setViewport) C_37925375.m_22122865(0, 0, this.f_18064323, this.f_76989541);
        }
    }

    public void m_15841644() {
        if (C_16155876.m_16091954()) C_16155876.m_06725793(C_16155876.f_84571442, 0);
    }

    public void m_00265154(int width, int height) {
        this.m_40623387(width, height, true);
    }

    public void m_40623387(int width, int height, boolean noBlend) {
        if (!C_16155876.m_16091954()) return;
        C_37925375.m_61633217(true, true, true, false);
        C_37925375.m_21251773();
        C_37925375.m_94091499(false);
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        C_37925375.m_80062613(0.0, width, height, 0.0, 1000.0, 3000.0);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_89802155();
        C_37925375.m_36201038(0.0F, 0.0F, -2000.0F);
        C_37925375.m_22122865(0, 0, width, height);
        C_37925375.m_33736929();
        C_37925375.m_04437956();
        C_37925375.m_34926523();
        if (noBlend) C_37925375.m_72824863();
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        this.m_69513026();
        float u = (float) this.f_18064323 / this.f_30707394;
        float v = (float) this.f_76989541 / this.f_78498832;
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019);
        buffer.m_07150154(0.0, height, 0.0).m_37170459(0.0, 0.0).m_78017585(255, 255, 255, 255).m_27858740();
        buffer.m_07150154(width, height, 0.0).m_37170459(u, 0.0).m_78017585(255, 255, 255, 255).m_27858740();
        buffer.m_07150154(width, 0.0, 0.0).m_37170459(u, v).m_78017585(255, 255, 255, 255).m_27858740();
        buffer.m_07150154(0.0, 0.0, 0.0).m_37170459(0.0, v).m_78017585(255, 255, 255, 255).m_27858740();
        tessellator.m_70070273();
        this.m_45321787();
        C_37925375.m_94091499(true);
        C_37925375.m_61633217(true, true, true, true);
    }

    public void m_28431709() {
        this.m_33031986(true);
        C_37925375.m_50954362(this.f_74402786[0], this.f_74402786[1], this.f_74402786[2], this.f_74402786[3]);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (this.f_96980549) {
            C_37925375.m_36537441(1.0);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        C_37925375.m_10221654(mask);
        this.m_15841644();
    }
}
