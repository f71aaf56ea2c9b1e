// Stands in for Minecraft 1.8.9's BlockRendererDispatcher.
package net.minecraft.unmapped;

public class C_57103744 {
    private final C_72211503 f_98580822 = new C_72211503();
}
