/*
 * Inserts a static C_37925375.m_89802155 call just before the first call to C_37925375.m_55305366
 * in the target's render method. Later calls to that method are left unchanged.
 */
package gg.quavitia.graphite.mixins.matrix;

import net.minecraft.unmapped.C_29751036;
import net.minecraft.unmapped.C_37925375;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_29751036.class)
public class MixinSkullBlockEntityRenderer {
    @Inject(method = "m_95502655", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_55305366()V", ordinal = 0))
    void impl$render(CallbackInfo ci) {
        C_37925375.m_89802155();
    }
}
