// Stands in for Minecraft 1.8.9's RenderHelper (diffuse lighting switches).
package net.minecraft.unmapped;

public class C_14999373 {
    /**
     * Sets no light directions or colour material, unlike the game.
     */
    public static void m_00064778() {
        C_37925375.m_58735801();
        C_37925375.m_39744458(0);
        C_37925375.m_39744458(1);
    }

    public static void m_28358909() {
        C_37925375.m_55305366();
        C_37925375.m_51248307(-30.0F, 0.0F, 1.0F, 0.0F);
        C_37925375.m_51248307(165.0F, 1.0F, 0.0F, 0.0F);
        m_00064778();
        C_37925375.m_23590488();
    }

    public static void m_94129982() {
        C_37925375.m_04437956();
        C_37925375.m_33324377(0);
        C_37925375.m_33324377(1);
    }
}
