/*
 * Injects a call to the static C_37925375.m_89802155 immediately before the first and the second
 * calls to C_37925375.m_55305366 inside the target's render method. Each injection is a separate
 * handler, because each ordinal matches one call site only.
 */
package gg.quavitia.graphite.mixins.matrix;

import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_54316295;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_54316295.class)
public class MixinChestBlockEntityRenderer {
    /**
     * Ordinals count from zero, so ordinal 0 is the first matching call in the method body.
     */
    @Inject(method = "m_74545598", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_55305366()V", ordinal = 0))
    void impl$render(CallbackInfo ci) {
        C_37925375.m_89802155();
    }

    @Inject(method = "m_74545598", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_55305366()V", ordinal = 1))
    void impl$render$1(CallbackInfo ci) {
        C_37925375.m_89802155();
    }
}
