/*
 * Overwrites the target's static string method so it always returns the same fixed literal,
 * whatever the original body would have computed.
 */
package gg.quavitia.graphite.mixins.debug;

import net.minecraft.unmapped.C_16155876;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_16155876.class)
public class MixinGLX {
    @Overwrite
    public static String m_24812603() {
        return "Intel Ryzen i9-9950X3D";
    }
}
