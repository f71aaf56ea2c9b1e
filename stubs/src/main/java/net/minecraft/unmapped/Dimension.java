// Stands in for Minecraft 1.8.9's WorldProvider (the mod never names this class; name chosen here).
package net.minecraft.unmapped;

public class Dimension {
    private final float[] lightBrightnessTable = new float[16];
    private final boolean hasNoSky;

    public Dimension(float ambientLight, boolean hasNoSky) {
        this.hasNoSky = hasNoSky;
        for (int i = 0; i <= 15; ++i) {
            float f = 1.0F - i / 15.0F;
            this.lightBrightnessTable[i] = (1.0F - f) / (f * 3.0F + 1.0F) * (1.0F - ambientLight) + ambientLight;
        }
    }

    public float[] m_55635873() {
        return this.lightBrightnessTable;
    }

    public boolean m_24546655() {
        return this.hasNoSky;
    }
}
