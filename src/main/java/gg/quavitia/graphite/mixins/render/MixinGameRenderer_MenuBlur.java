/*
 * Hooks the game renderer's render method twice, both times reading the client shadowed as
 * f_61271335. At the start of each call, a null f_70816363 restarts MenuBlur's fade. Later, just
 * before the m_93956703 call, MenuBlur draws if f_26407825 is set. Within one render call, the
 * reset check always runs before the blur.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.MenuBlur;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blurs the world behind an open screen; with no screen open the fade starts over.
 */
@Mixin(C_03140863.class)
public abstract class MixinGameRenderer_MenuBlur {

    @Shadow
    private Minecraft f_61271335;

    @Inject(method = "render", at = @At("HEAD"))
    private void impl$render$resetBlur(float tickDelta, CallbackInfo ci) {
        if (f_61271335.f_70816363 == null) {
            MenuBlur.INSTANCE.resetFade();
        }
    }

    // Right before the open screen draws
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_85740840;m_93956703(IIF)V"))
    private void impl$render$blur(float tickDelta, CallbackInfo ci) {
        // The blur is skipped while f_26407825 is null, even with a screen open; the fade reset
        // above depends only on f_70816363.
        if (f_61271335.f_26407825 != null) {
            MenuBlur.INSTANCE.renderIfNeeded();
        }
    }
}
