// Stands in for Minecraft 1.8.9's GlStateManager. The game's bodies issue GL calls through a state
// cache; MixinGlStateManager replaces every one the game reaches here, and there is no GL context.
package net.minecraft.unmapped;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

public class C_37925375 {
    static C_37925375.C_69964789[] f_60991698 = new C_37925375.C_69964789[8];
    static C_37925375.C_71206103 f_18095638 = new C_37925375.C_71206103();

    static {
        for (int i = 0; i < f_60991698.length; i++) f_60991698[i] = new C_37925375.C_69964789();
    }

    public static void m_22122865(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }
    // resetColor: forgets the cached colour; the stand-in caches none
    public static void m_46595713() {}

    /**
     * From here on every body is empty, so a call changes neither GL state nor any matrix, while
     * the game's versions change both.
     */
    public static void m_20466433(int texture) {}
    public static void m_59888575() {}
    public static void m_39598186() {}
    public static void m_53319513(int op) {}
    public static void m_79158255(int texture) {}
    public static void m_33736929() {}
    public static void m_52015173() {}
    public static void m_10221654(int mask) {}
    public static void m_50954362(float r, float g, float b, float a) {}
    public static void m_36537441(double depth) {}
    public static void m_21251773() {}
    public static void m_62426402() {}
    public static void m_85656715(int func) {}
    public static void m_94091499(boolean flag) {}
    public static void m_61633217(boolean r, boolean g, boolean b, boolean a) {}
    public static void m_94088189() {}
    public static void m_72824863() {}
    public static void m_12614319(int src, int dst) {}
    public static void m_55656894(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static void m_15324905() {}
    public static void m_96682108() {}
    public static void m_23346504() {}
    public static void m_78776460() {}
    public static void m_46775712(float factor, float units) {}
    public static void m_64365553(float r, float g, float b, float a) {}
    public static void m_36566125(C_37925375.C_64498466 coord) {}
    public static void m_81223813(C_37925375.C_64498466 coord) {}
    public static void m_38257475(float r, float g, float b) {}
    public static void m_95177463() {}
    public static void m_31619385() {}
    public static void m_66720540(float start) {}
    public static void m_72576272(float end) {}
    public static void m_53945506(int param) {}
    public static void m_42286697(float density) {}
    public static void m_76931806(int mode) {}
    public static void m_55305366() {}
    public static void m_23590488() {}
    public static void m_89802155() {}
    public static void m_36201038(float x, float y, float z) {}
    public static void m_89474766(double x, double y, double z) {}
    /**
     * Leaves params untouched; the game fills them with glGetFloat, so callers read back the
     * current matrix there.
     */
    public static void m_29750671(int pname, FloatBuffer params) {}
    public static void m_51248307(float angle, float x, float y, float z) {}
    public static void m_77345436(float x, float y, float z) {}
    public static void m_55521633(double x, double y, double z) {}
    public static void m_80062613(double l, double r, double b, double t, double n, double f) {}
    public static void m_95707439(FloatBuffer matrix) {}
    public static void m_58735801() {}
    public static void m_04437956() {}
    public static void m_39744458(int light) {}
    public static void m_33324377(int light) {}
    public static void m_60522809() {}
    public static void m_71790378() {}
    public static void m_36138394(int face, int mode) {}
    public static void m_87800947(int face) {}
    public static void m_48861109() {}
    public static void m_94175814() {}
    public static void m_64123799() {}
    public static void m_73776498() {}
    public static void m_10475227(int mode) {}
    public static void m_52628043(int list) {}
    public static void m_65380947(int func, float ref) {}
    public static void m_34926523() {}
    public static void m_65692258() {}
    public static void m_52850455() {}
    public static void m_59905173() {}
    public static void m_62829632(C_37925375.C_64498466 coord, int mode) {}
    public static void m_16603434(C_37925375.C_64498466 coord, int pname, FloatBuffer params) {}

    // per texture unit state
    public static class C_69964789 {
    }

    // fog state
    public static class C_71206103 {
    }

    // texture coordinate generation axis
    public static class C_64498466 {
    }
}
