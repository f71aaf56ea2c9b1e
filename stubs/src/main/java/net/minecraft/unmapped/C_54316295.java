// Stands in for Minecraft 1.8.9's TileEntityChestRenderer: its matrix pushes in the game's order (the single and the large chest's
// destroy-stage texture pushes, then the model push) and the chest model (one box).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_54316295 {
    private final C_94760802 model = new C_94760802().addBox(1.0F, 2.0F, 1.0F, 14, 14, 14);
    // the game reads this from the chest block entity's neighbours
    public boolean large;

    public void m_74545598(double x, double y, double z, float tickDelta, int destroyStage) {
        if (!this.large) {
            if (destroyStage >= 0) {
                C_37925375.m_76931806(GL11.GL_TEXTURE);
                C_37925375.m_55305366();
                C_37925375.m_77345436(4.0F, 4.0F, 1.0F);
                C_37925375.m_36201038(0.0625F, 0.0625F, 0.0625F);
                C_37925375.m_76931806(GL11.GL_MODELVIEW);
            }
        } else if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_55305366();
            C_37925375.m_77345436(8.0F, 4.0F, 1.0F);
            C_37925375.m_36201038(0.0625F, 0.0625F, 0.0625F);
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
        C_37925375.m_55305366();
        C_37925375.m_89474766(x, y + 1.0, z + 1.0);
        C_37925375.m_77345436(1.0F, -1.0F, -1.0F);
        C_37925375.m_36201038(0.5F, 0.5F, 0.5F);
        C_37925375.m_36201038(-0.5F, -0.5F, -0.5F);
        this.model.m_71968273(0.0625F);
        C_37925375.m_23590488();
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_23590488();
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
    }
}
