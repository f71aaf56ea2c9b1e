// Stands in for Minecraft 1.8.9's RenderItem, its enchantment glint pass (two scrolled texture-matrix passes).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_84615110 {
    public void m_39732831() {
        C_37925375.m_94091499(false);
        C_37925375.m_85656715(GL11.GL_EQUAL);
        C_37925375.m_04437956();
        C_37925375.m_12614319(GL11.GL_SRC_COLOR, GL11.GL_ONE);
        C_37925375.m_76931806(GL11.GL_TEXTURE);
        C_37925375.m_55305366();
        C_37925375.m_77345436(8.0F, 8.0F, 8.0F);
        C_37925375.m_36201038(System.currentTimeMillis() % 3000L / 3000.0F / 8.0F, 0.0F, 0.0F);
        C_37925375.m_51248307(-50.0F, 0.0F, 0.0F, 1.0F);
        C_37925375.m_23590488();
        C_37925375.m_55305366();
        C_37925375.m_77345436(8.0F, 8.0F, 8.0F);
        C_37925375.m_36201038(-(System.currentTimeMillis() % 4873L / 4873.0F / 8.0F), 0.0F, 0.0F);
        C_37925375.m_51248307(10.0F, 0.0F, 0.0F, 1.0F);
        C_37925375.m_23590488();
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        C_37925375.m_58735801();
        C_37925375.m_85656715(GL11.GL_LEQUAL);
        C_37925375.m_94091499(true);
    }
}
