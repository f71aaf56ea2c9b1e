// Stands in for Minecraft 1.8.9's GameSettings.
package net.minecraft.unmapped;

public class C_76792751 {
    public float f_38408446 = 0.0F;
    public int f_35709851 = 120;
    public float fov = 70.0F;
    public int renderDistance = 8;
}
