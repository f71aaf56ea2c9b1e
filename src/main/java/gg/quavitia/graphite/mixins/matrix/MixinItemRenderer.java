/*
 * Adds a static C_37925375.m_89802155 call at three points in the target's render method. The
 * calls go just before the first and second calls to m_55305366, and before the second call to
 * m_23590488. Each point needs its own handler, because an ordinal matches a single call site.
 */
package gg.quavitia.graphite.mixins.matrix;

import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_84615110;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_84615110.class)
public class MixinItemRenderer {
    @Inject(method = "m_39732831", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_55305366()V", ordinal = 0))
    void impl$render(CallbackInfo ci) {
        C_37925375.m_89802155();
    }

    @Inject(method = "m_39732831", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_55305366()V", ordinal = 1))
    void impl$render1(CallbackInfo ci) {
        C_37925375.m_89802155();
    }

    /**
     * Ordinal 1 here picks the second m_23590488 call, so the first one gets no extra call.
     */
    @Inject(method = "m_39732831", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_23590488()V", ordinal = 1))
    void impl$render2(CallbackInfo ci) {
        C_37925375.m_89802155();
    }
}
