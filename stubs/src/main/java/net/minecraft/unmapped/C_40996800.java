// Stands in for Minecraft 1.8.9's EntityPlayer.
package net.minecraft.unmapped;

public class C_40996800 extends C_74425583 {
}
