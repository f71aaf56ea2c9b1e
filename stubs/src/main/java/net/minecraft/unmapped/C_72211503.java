// Stands in for Minecraft 1.8.9's BlockFluidRenderer: its water and lava sprites.
package net.minecraft.unmapped;

public class C_72211503 {
    private final C_74688326[] f_39719092 = new C_74688326[2];
    private final C_74688326[] f_11747844 = new C_74688326[2];
}
