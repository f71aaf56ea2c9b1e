// Stands in for Minecraft 1.8.9's TileEntitySignRenderer (its matrix pushes; the sign model and text are not drawn here).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_64763561 {
    public void m_07188493(double x, double y, double z, float tickDelta, int destroyStage) {
        C_37925375.m_55305366();
        C_37925375.m_89474766(x + 0.5, y + 0.75 * 0.6666667, z + 0.5);
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_55305366();
            C_37925375.m_77345436(4.0F, 2.0F, 1.0F);
            C_37925375.m_36201038(0.0625F, 0.0625F, 0.0625F);
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
        C_37925375.m_55305366();
        C_37925375.m_77345436(0.6666667F, -0.6666667F, -0.6666667F);
        C_37925375.m_23590488();
        C_37925375.m_23590488();
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_23590488();
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
    }
}
