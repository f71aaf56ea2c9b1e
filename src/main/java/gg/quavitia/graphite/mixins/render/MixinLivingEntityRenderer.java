/*
 * Overwrites the overlay-tint methods of the living-entity renderer so that every tint is written
 * to RenderState.setOverlayColor. m_07703373 and m_88630402 each set a tint, and m_61621617 and
 * m_04737958 each reset it to all zeros. Until one of the resets runs, the tint stays in
 * RenderState.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.pipeline.RenderState;

import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_32232284;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_53593123;
import net.minecraft.unmapped.C_71252617;
import net.minecraft.unmapped.C_74425583;
import net.minecraft.unmapped.C_97595263;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(C_71252617.class)
public abstract class MixinLivingEntityRenderer<T extends C_74425583> extends C_53593123<T> {

    protected MixinLivingEntityRenderer(C_32232284 entityRenderDispatcher) {
        super(entityRenderDispatcher);
    }

    @Shadow
    protected abstract int m_42124033(T entity, float brightness, float tickDelta);

    @Overwrite
    public boolean m_07703373(T livingEntity, float tickDelta, boolean combineTextures) {
        float brightness = livingEntity.m_95186532(tickDelta);
        int overlayColor = m_42124033(livingEntity, brightness, tickDelta);
        // The glow test reads only the top byte of overlayColor: 0x80FF0000 gives 128, so hasGlow
        // is true.
        boolean hasGlow = ((overlayColor >> 24) & 0xFF) > 0;
        boolean isHurt = livingEntity.f_51635995 > 0 || livingEntity.f_74213954 > 0;
        // Both of the first two branches return false and set nothing. A hurt entity without glow
        // is tinted only when combineTextures is true.
        if (!hasGlow && !isHurt) {
            return false;
        } else if (!hasGlow && !combineTextures) {
            return false;
        } else {
            // The hurt tint takes priority over glow and is a fixed red at 0.3.
            if (isHurt) {
                RenderState.setOverlayColor(1.0F, 0.0F, 0.0F, 0.3F);
            } else {
                float a = ((overlayColor >> 24) & 0xFF) / 255.0F;
                float r = ((overlayColor >> 16) & 0xFF) / 255.0F;
                float g = ((overlayColor >> 8) & 0xFF) / 255.0F;
                float b = (overlayColor & 0xFF) / 255.0F;
                // The packed alpha is inverted: 0x80FF0000 gives a = 128/255 ≈ 0.502, so the tint
                // is (1, 0, 0, ≈0.498).
                RenderState.setOverlayColor(r, g, b, 1.0F - a);
            }

            return true;
        }
    }

    @Overwrite
    public void m_61621617() {
        RenderState.setOverlayColor(0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Overwrite
    public boolean m_88630402(T livingEntity) {
        // Starts as white and is replaced by the result of m_66924653 on the second character of
        // the team's formatting string. A string shorter than two characters keeps the white.
        int color = 0xFFFFFF;
        if (livingEntity instanceof C_40996800) {
            var team = (C_97595263) livingEntity.m_00786958();
            if (team != null) {
                String formattingStr = C_23014920.m_68052299(team.m_92719207());
                if (formattingStr.length() >= 2) {
                    color = this.m_43404092().m_66924653(formattingStr.charAt(1));
                }
            }
        }

        float r = (color >> 16 & 0xFF) / 255.0F;
        float g = (color >> 8 & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        RenderState.setOverlayColor(r, g, b, 1.0F);
        return true;
    }

    @Overwrite
    public void m_04737958() {
        RenderState.setOverlayColor(0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Replaces every glNormal3f call inside m_57999929 with a no-op, so those calls set no normal.
     */
    @Redirect(
            method = "m_57999929",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GL11;glNormal3f(FFF)V"
            )
    )
    void impl$glNormal3f(float x, float y, float z) {}
}
