/*
 * Replaces three static methods of C_16155876: one ignores its call, one hands its floats to
 * RenderState as lightmap coordinates, and one returns false.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.pipeline.RenderState;

import net.minecraft.unmapped.C_16155876;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_16155876.class)
public class MixinGLX {
    @Overwrite
    public static void m_13601716(int texture) {
    }
    
    @Overwrite
    public static void m_37892106(int texture, float s, float t) {
        // The texture argument is ignored; only s and t are kept.
        RenderState.setLightmapCoords(s, t);
    }
    
    // Always reported as unavailable
    @Overwrite
    public static boolean m_16091954() {
        return false;
    }
}
