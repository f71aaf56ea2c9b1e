/*
 * Hooks the client's m_81815981 so that Renderer.preInitFrame runs before the call to m_66278306
 * and again before the call to m_06165399. The first hook also calls Sodium's
 * ConfigManager.registerConfigsLate. The framerate-limit method is overwritten to return a fixed
 * cap in one case and the value from settings otherwise.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.Renderer;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_76792751;
import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraftClient {
    
    @Shadow public C_76792751 f_58088711;
    @Shadow public C_34399650 f_26407825;
    @Shadow public C_85740840 f_70816363;


    @Inject(
            method = "m_81815981",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_16155876;m_66278306()V"
            )
    )
    void impl$init$beginFrame$1(CallbackInfo ci) {
        // Runs just before m_66278306 is invoked, so preInitFrame comes first. Sodium's configs
        // are registered in this same hook.
        Renderer.getInstance().preInitFrame();
        ConfigManager.registerConfigsLate();
    }

    @Inject(
            method = "m_81815981",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Minecraft;m_06165399()V"
            )
    )
    void impl$init$beginFrame$2(CallbackInfo ci) {
        // Calls preInitFrame again just before m_06165399 runs.
        Renderer.getInstance().preInitFrame();
    }

    @Inject(
            method = "m_81815981",
            at = @At("RETURN")
    )
    void impl$init$beginFrame$3(CallbackInfo ci) {
    }

    /** @reason Caps the framerate at 120 while a screen is open outside a world. */
    @Overwrite 
    public int m_53086118() {
        // With f_26407825 null and f_70816363 set, the result is 120. Otherwise it is
        // f_58088711.f_35709851.
        return f_26407825 == null && f_70816363 != null ? 120 : f_58088711.f_35709851;
    }

    // Intentionally empty.
    @Inject(method = "m_13054060", at = @At("HEAD"))
    private void renderLoadingScreen$beginFrame(CallbackInfo ci) {}

}
