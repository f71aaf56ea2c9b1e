// Stands in for Minecraft 1.8.9's ModelRenderer (model part): cuboids compiled into a display list.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class C_94760802 {
    public List<C_67186370> f_14203554 = new ArrayList<>();
    private int f_89354052;
    private boolean f_31795364;

    public C_94760802 addBox(float x, float y, float z, int dx, int dy, int dz) {
        this.f_14203554.add(new C_67186370(x, y, z, dx, dy, dz));
        return this;
    }

    private void m_29024027(float scale) {
        this.f_89354052 = C_02041937.m_20884853(1);
        GL11.glNewList(this.f_89354052, GL11.GL_COMPILE);
        C_93396801 buffer = C_96603444.m_23865043().m_74061400();
        for (C_67186370 cuboid : this.f_14203554) cuboid.m_03447835(buffer, scale);
        GL11.glEndList();
        this.f_31795364 = true;
    }

    /**
     * The game's part also checks its show and hidden flags, applies its rotation point and angles
     * and draws its children; this stub only calls the list, and m_33949595 only wraps that call
     * in a push and pop.
     */
    public void m_71968273(float scale) {
        if (!this.f_31795364) this.m_29024027(scale);
        C_37925375.m_52628043(this.f_89354052);
    }

    public void m_33949595(float scale) {
        if (!this.f_31795364) this.m_29024027(scale);
        C_37925375.m_55305366();
        C_37925375.m_52628043(this.f_89354052);
        C_37925375.m_23590488();
    }
}
