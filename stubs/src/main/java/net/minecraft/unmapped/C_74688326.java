// Stands in for Minecraft 1.8.9's TextureAtlasSprite.
package net.minecraft.unmapped;

public class C_74688326 {
}
