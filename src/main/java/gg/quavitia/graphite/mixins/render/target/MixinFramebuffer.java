/*
 * Reworks the methods of C_06196994 so that allocating, binding, clearing and drawing go through
 * the Renderer's main target. Resizing via m_30370457 first releases any existing handles, then
 * m_70812120 fills the size fields, creates handles and clears, and m_76980948 throws if the
 * status check fails. m_33031986 and m_15841644 bracket writes by rebinding and unbinding the main
 * target, and the shared `bound` flag tracks which of the two ran last. m_28431709 clears between
 * that pair, but only while the Renderer is recording. m_40623387 draws a textured quad and
 * restores the depth, mask, blend, lighting and alpha state it saved beforehand.
 */
package gg.quavitia.graphite.mixins.render.target;

import gg.quavitia.graphite.pipeline.PipelineState;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Renderer;

import java.nio.ByteBuffer;

import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_88095733;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_96603444;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(C_06196994.class)
public abstract class MixinFramebuffer {

    /**
     * When true, m_70812120 also creates f_51232769 with GL_DEPTH_COMPONENT24 storage, and
     * m_28431709 adds a depth clear to 1.0.
     */
    @Shadow
    public boolean f_96980549;

    /**
     * Indices 0 to 3 are passed as the clear colour in m_28431709, so the array needs at least
     * four elements.
     */
    @Shadow
    public float[] f_74402786;

    /**
     * f_18064323 and f_76989541 set the viewport in m_33031986 and are the numerators of the UV
     * scale in m_40623387.
     */
    @Shadow
    public int f_18064323;

    /**
     * f_30707394 and f_78498832 size the glTexImage2D storage and are the denominators of the UV
     * scale.
     */
    @Shadow
    public int f_30707394;

    @Shadow
    public int f_78498832;

    @Shadow
    public int f_76989541;

    /**
     * Like f_51232769 and f_51909452, -1 means no handle is held; m_31065883 resets each one to -1
     * after releasing it.
     */
    @Shadow
    public int f_20238287;

    @Shadow
    public int f_48245771;

    @Shadow
    public int f_51232769;

    @Shadow
    public int f_51909452;

    @Overwrite
    public void m_30370457(int width, int height) {
        C_37925375.m_62426402();

        // f_51909452 is -1 when nothing was allocated, so a first resize skips the teardown.
        if (this.f_51909452 >= 0) {
            this.m_31065883();
        }

        this.m_70812120(width, height);
        this.m_76980948();
        // Leaves f_84571442 bound to 0 after the status check, as the teardown at 180 also does.
        C_16155876.m_06725793(C_16155876.f_84571442, 0);
    }

    @Overwrite
    public void m_31065883() {
        // When m_16091954 returns false, nothing is released and the handle fields keep their
        // values.
        if (C_16155876.m_16091954()) {
            // Unbinds the texture and the write target before any handle is deleted.
            this.m_45321787();
            this.m_15841644();

            // Each handle is released only if it is above -1 and is then set to -1, so a second
            // call finds every field at -1 and does nothing.
            if (this.f_51232769 > -1) {
                C_16155876.m_68927372(this.f_51232769);
                this.f_51232769 = -1;
            }

            if (this.f_20238287 > -1) {
                C_88095733.m_63913887(this.f_20238287);
                this.f_20238287 = -1;
            }

            if (this.f_51909452 > -1) {
                C_16155876.m_06725793(C_16155876.f_84571442, 0);
                C_16155876.m_34336064(this.f_51909452);
                this.f_51909452 = -1;
            }
        }
    }

    @Overwrite
    public void m_70812120(int width, int height) {
        // Both size pairs get the same values, so m_40623387's scale factors come out at 1.0.
        this.f_18064323 = width;
        this.f_76989541 = height;
        this.f_30707394 = width;
        this.f_78498832 = height;
        // Without m_16091954, no handles are created and only the clear runs.
        if (!C_16155876.m_16091954()) {
            this.m_28431709();
        } else {
            this.f_51909452 = C_16155876.m_25440982();
            this.f_20238287 = C_88095733.m_92095050();
            if (this.f_96980549) {
                this.f_51232769 = C_16155876.m_15601432();
            }

            this.m_03839693(GL11.GL_NEAREST);
            C_37925375.m_20466433(this.f_20238287);
            // A null buffer allocates uninitialised RGBA byte storage: for example, 854 by 480
            // gives 854*480*4 = 1,639,680 bytes.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, this.f_30707394, this.f_78498832, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
            C_16155876.m_06725793(C_16155876.f_84571442, this.f_51909452);
            C_16155876.m_06264030(C_16155876.f_84571442, C_16155876.f_03042584, GL11.GL_TEXTURE_2D, this.f_20238287, 0);
            if (this.f_96980549) {
                C_16155876.m_99919886(C_16155876.f_50936782, this.f_51232769);
                C_16155876.m_24921241(C_16155876.f_50936782, GL14.GL_DEPTH_COMPONENT24, this.f_30707394, this.f_78498832);
                C_16155876.m_01372162(C_16155876.f_84571442, C_16155876.f_16625824, C_16155876.f_50936782, this.f_51232769);
            }

            // The clear runs once the attachments exist, then texture 0 is bound.
            this.m_28431709();
            this.m_45321787();
        }
    }

    @Overwrite
    public void m_03839693(int filter) {
        if (C_16155876.m_16091954()) {
            // The filter is recorded only when m_16091954 holds, and it is applied as both the min
            // and mag filter, with GL_CLAMP on both axes.
            this.f_48245771 = filter;
            C_37925375.m_20466433(this.f_20238287);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP);
            C_37925375.m_20466433(0);
        }
    }

    @Overwrite
    public void m_76980948() {
        // Any status other than f_41422453 throws; the four known statuses report their GL names,
        // and any other value is appended as a number.
        int status = C_16155876.m_05519344(C_16155876.f_84571442);
        if (status != C_16155876.f_41422453) {
            if (status == C_16155876.f_09605935) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
            } else if (status == C_16155876.f_62634645) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
            } else if (status == C_16155876.f_64457826) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER");
            } else if (status == C_16155876.f_63883116) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER");
            } else {
                throw new RuntimeException("glCheckFramebufferStatus returned unknown status:" + status);
            }
        }
    }

    @Unique
    public void beginRead() {
        // The Renderer call comes after f_20238287 is bound, so its binding is the one left
        // active.
        if (C_16155876.m_16091954()) {
            C_37925375.m_20466433(this.f_20238287);
            Renderer.getInstance().bindMainTargetAsTexture();
        }
    }

    // The framebuffer's texture is the main target's, as a copy
    @Overwrite
    public void m_69513026() {
        // Unlike beginRead, there is no m_16091954 check and f_20238287 is never bound.
        Renderer.getInstance().bindMainTargetAsTexture();
    }

    @Overwrite
    public void m_45321787() {
        if (C_16155876.m_16091954()) {
            C_37925375.m_20466433(0);
        }
    }

    @Overwrite
    public void m_33031986(boolean setViewport) {
        // `bound` is set before the rebind, and m_15841644 clears it after unbinding.
        bound = true;
        if (setViewport) {
            // The viewport uses the f_18064323/f_76989541 size, not the storage size.
            C_37925375.m_22122865(0, 0, this.f_18064323, this.f_76989541);
        }

        Renderer.getInstance().rebindMainTarget();
    }

    @Overwrite
    public void m_15841644() {
        C_16155876.m_06725793(C_16155876.f_84571442, 0);
        Renderer.getInstance().unbindMainTarget();
        bound = false;
    }

    @Overwrite
    public void m_00265154(int i, int j) {

    }

    @Overwrite
    public void m_40623387(int width, int height, boolean noBlend) {
        // Seven values are saved here and written back after the draw, each from its own source.
        boolean wasDepthTestEnabled = RenderState.depthTest;
        boolean wasDepthMaskEnabled = RenderState.depthMask;
        boolean wasBlendEnabled = PipelineState.blendInfo.enabled;
        boolean wasLightingEnabled = RenderState.lightingEnabled;
        boolean wasAlphaTestEnabled = RenderSystem.isAlphaTestEnabled();
        int oldAlphaFunc = RenderSystem.getAlphaFunc();
        float oldAlphaRef = RenderSystem.getAlphaRef();
        // TODO find a way to avoid these state changes
        C_37925375.m_61633217(true, true, true, false);
        C_37925375.m_21251773();
        C_37925375.m_94091499(false);
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        C_37925375.m_80062613(0.0, width, height, 0.0, 1000.0, 3000.0);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_89802155();
        C_37925375.m_36201038(0.0F, 0.0F, -2000.0F);
        C_37925375.m_22122865(0, 0, width, height);
        C_37925375.m_33736929();
        C_37925375.m_04437956();
        C_37925375.m_34926523();
        // Only when noBlend is true do these two extra calls run.
        if (noBlend) {
            C_37925375.m_72824863();
            C_37925375.m_60522809();
        }

        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        this.beginRead();
        float floatWidth = width;
        float floatHeight = height;
        // For example, 854/854 gives a scale of 1.0, so the quad samples the full texture.
        float scaleU = (float)this.f_18064323 / (float)this.f_30707394;
        float scaleV = (float)this.f_76989541 / (float)this.f_78498832;
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 bufferBuilder = tessellator.m_74061400();
        bufferBuilder.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019);
        // The screen edge at y = height gets v = 0 and the edge at y = 0 gets v = scaleV, so
        // texture rows map bottom-up onto the screen.
        bufferBuilder.m_07150154(0.0, floatHeight, 0.0).m_37170459(0.0, 0.0).m_78017585(255, 255, 255, 255).m_27858740();
        bufferBuilder.m_07150154(floatWidth, floatHeight, 0.0).m_37170459(scaleU, 0.0).m_78017585(255, 255, 255, 255).m_27858740();
        bufferBuilder.m_07150154(floatWidth, 0.0, 0.0).m_37170459(scaleU, scaleV).m_78017585(255, 255, 255, 255).m_27858740();
        bufferBuilder.m_07150154(0.0, 0.0, 0.0).m_37170459(0.0, scaleV).m_78017585(255, 255, 255, 255).m_27858740();
        tessellator.m_70070273();
        this.m_45321787();

        // Each toggle is restored from its saved boolean rather than left in the state forced at
        // the top of the method.
        if (wasDepthTestEnabled) {
            C_37925375.m_62426402();
        } else {
            C_37925375.m_21251773();
        }

        C_37925375.m_94091499(wasDepthMaskEnabled);
        // The alpha function and reference are restored before alpha testing is switched on or
        // off.
        C_37925375.m_65380947(oldAlphaFunc, oldAlphaRef);
        if (wasAlphaTestEnabled) {
            C_37925375.m_65692258();
        } else {
            C_37925375.m_34926523();
        }

        if (wasBlendEnabled) {
            C_37925375.m_94088189();
        } else {
            C_37925375.m_72824863();
        }

        if (wasLightingEnabled) {
            C_37925375.m_58735801();
        } else {
            C_37925375.m_04437956();
        }
        // TODO find a way to avoid these state changes
        C_37925375.m_61633217(true, true, true, true);
    }

    @Unique boolean needClear = false;
    @Unique boolean bound = false;

    @Overwrite
    public void m_28431709() {
        this.m_33031986(true);
        // When the Renderer is not recording, the target is bound and then unbound with no clear,
        // and needClear is left as it was.
        if (!Renderer.isRecording()) {
            m_15841644();
            return;
        }
        // The colour is always cleared; depth is added to the mask only when f_96980549 is true.
        C_37925375.m_50954362(this.f_74402786[0], this.f_74402786[1], this.f_74402786[2], this.f_74402786[3]);
        int clearMask = GL11.GL_COLOR_BUFFER_BIT;
        if (this.f_96980549) {
            C_37925375.m_36537441(1.0);
            clearMask |= GL11.GL_DEPTH_BUFFER_BIT;
        }

        C_37925375.m_10221654(clearMask);
        needClear = false;
        // Unbinding at the end always leaves `bound` false once the method returns.
        m_15841644();
    }
}
