/*
 * Before the hooked game renderer method runs, gathers sixteen light levels and a few scene values
 * from the f_26407825 object and hands them to the shared Lightmap for a GPU dispatch. Lightmap is
 * initialized lazily on the first call that finds f_26407825 set.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.world.Lightmap;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dispatches the GPU lightmap job at the start of the hooked game renderer method.
 * Only drives the dispatch; no game renderer fields are changed here.
 */
@Mixin(C_03140863.class)
public abstract class MixinGameRenderer_GpuLightmap {

    @Shadow
    private Minecraft f_61271335;

    /**
     * Set once Lightmap.init() has run, whether or not it made the lightmap available, so init is
     * never retried for this instance.
     */
    @Unique private boolean gpuLightmapInitialized = false;

    @Inject(method = "m_72834990", at = @At("HEAD"))
    private void impl$dispatchGpuLightmap(CallbackInfo ci) {
        if (f_61271335.f_26407825 == null) return;

        if (!gpuLightmapInitialized) {
            Lightmap.init();
            gpuLightmapInitialized = true;
        }
        if (!Lightmap.isAvailable()) return;

        try {
            // A fresh array of exactly 16 entries; a shorter source array makes arraycopy throw,
            // which the catch below absorbs.
            float[] lightLevels = new float[16];
            System.arraycopy(f_61271335.f_26407825.f_00524883.m_55635873(), 0, lightLevels, 0, 16);

            float skyBright  = f_61271335.f_26407825.m_31573274(1.0f);
            // Flicker, sky-darkness blend and night-vision strength are always sent as zero.
            float flickerValue    = 0.0f;
            float skyDarknessBlend = 0.0f;
            float gamma           = (float) f_61271335.f_58088711.f_38408446;
            float nightVisionStrength = 0.0f;
            float lightningOn        = f_61271335.f_26407825.m_11056522() > 0 ? 1.0f : 0.0f;
            int   dimensionType      = f_61271335.f_26407825.f_00524883.m_24546655() ? 1 : 0;

            Lightmap.getInstance().dispatch(lightLevels, skyBright, flickerValue, skyDarknessBlend, gamma, nightVisionStrength, lightningOn, dimensionType);
        } catch (Exception e) {
            // Non-fatal.
        }
    }
}
