// Stands in for Minecraft 1.8.9's TileEntitySkullRenderer: its matrix push and the skull model (one box).
package net.minecraft.unmapped;

public class C_29751036 {
    private final C_94760802 model = new C_94760802().addBox(-4.0F, -8.0F, -4.0F, 8, 8, 8);

    public void m_95502655(float x, float y, float z, float rotation) {
        C_37925375.m_55305366();
        C_37925375.m_96682108();
        C_37925375.m_36201038(x + 0.5F, y, z + 0.5F);
        C_37925375.m_77345436(-1.0F, -1.0F, 1.0F);
        C_37925375.m_51248307(rotation, 0.0F, 1.0F, 0.0F);
        this.model.m_71968273(0.0625F);
        C_37925375.m_23590488();
    }
}
