// Stands in for Minecraft 1.8.9's TileEntitySkullRenderer: its destroy-stage texture push, its model push and the skull model (one box).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_29751036 {
    private final C_94760802 model = new C_94760802().addBox(-4.0F, -8.0F, -4.0F, 8, 8, 8);

    public void m_95502655(float x, float y, float z, float rotation, int destroyStage) {
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_55305366();
            C_37925375.m_77345436(4.0F, 2.0F, 1.0F);
            C_37925375.m_36201038(0.0625F, 0.0625F, 0.0625F);
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
        C_37925375.m_55305366();
        C_37925375.m_96682108();
        // Always placed as a floor skull; the game shifts a wall skull by its facing.
        C_37925375.m_36201038(x + 0.5F, y, z + 0.5F);
        C_37925375.m_77345436(-1.0F, -1.0F, 1.0F);
        C_37925375.m_51248307(rotation, 0.0F, 1.0F, 0.0F);
        this.model.m_71968273(0.0625F);
        C_37925375.m_23590488();
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_23590488();
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
    }
}
