// Stands in for Minecraft 1.8.9's EntityLivingBase.
package net.minecraft.unmapped;

public class C_74425583 {
    public int f_51635995;
    public int f_74213954;
    public C_97595263 team;

    // the game reads the light at the entity's block; the stand-in has no world lighting: full light
    public float m_95186532(float tickDelta) {
        return 1.0F;
    }

    public C_97595263 m_00786958() {
        return this.team;
    }
}
