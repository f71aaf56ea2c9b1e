package gg.quavitia.graphite.mixins.render;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_96603444;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Overwrites the glyph drawing methods so each glyph is emitted as a textured quad
 * through the tessellator.
 */
@Mixin(C_23014920.class)
public abstract class MixinTextRenderer {
    @Shadow private float f_60959653;
    @Shadow private float f_85565820;
    @Shadow private byte[] f_90606761;
    @Shadow private int[] f_45069205;
    @Shadow @Final private C_22168528 f_17758444;

    @Shadow protected abstract void m_04042876(int page);

    /**
     * @reason Draws a glyph of the default font texture as one tessellated quad.
     */
    @Overwrite
    private float m_01059879(int charIndex, boolean italic) {
        // For italics the shear is added at the top edge and subtracted at the bottom, so the quad
        // leans 2 units over its height.
        float shear = 0.0f;
        // The sheet is a 16x16 grid of 8-pixel cells on a 128-pixel texture; charIndex 65 gives u
        // 8, v 32.
        int u = charIndex % 16 * 8;
        int v = charIndex / 16 * 8;
        if (italic) shear = 1.0f;
        Minecraft.m_20213497().m_65924382().m_69671809(f_17758444);
        // The quad spans drawnWidth - 1; an advance of 6 draws 4.99 units wide.
        float drawnWidth = f_45069205[charIndex] - 0.01F;
        C_96603444 tess = C_96603444.m_23865043();
        C_93396801 buf = tess.m_74061400();
        buf.m_90389466(GL11.GL_QUADS, C_90362304.f_42968381);
        buf.m_07150154(f_60959653 + shear, f_85565820, 0.0)
                .m_37170459(u / 128.0F, v / 128.0F).m_27858740();
        buf.m_07150154(f_60959653 - shear, f_85565820 + 7.99F, 0.0)
                .m_37170459(u / 128.0F, (v + 7.99F) / 128.0F).m_27858740();
        buf.m_07150154(f_60959653 + drawnWidth - 1.0F - shear, f_85565820 + 7.99F, 0.0)
                .m_37170459((u + drawnWidth - 1.0F) / 128.0F, (v + 7.99F) / 128.0F).m_27858740();
        buf.m_07150154(f_60959653 + drawnWidth - 1.0F + shear, f_85565820, 0.0)
                .m_37170459((u + drawnWidth - 1.0F) / 128.0F, v / 128.0F).m_27858740();
        tess.m_70070273();
        // Returns the full advance, not the drawn width.
        return f_45069205[charIndex];
    }

    /**
     * @reason Same as m_01059879, for glyphs of the unicode pages.
     */
    @Overwrite
    private float m_02598855(char chr, boolean italic) {
        // A zero entry draws nothing and advances 0.
        if (f_90606761[chr] == 0) return 0.0F;
        int page = chr / 256;
        this.m_04042876(page);
        // The high nibble is the first column and the low nibble the last; 0x1E gives start 1, end
        // 15, width 13.98.
        int left = f_90606761[chr] >>> 4;
        int right = f_90606761[chr] & 15;
        float start = left;
        float end = right + 1;
        // Each page is a 256-pixel texture of 16-pixel cells; chr 0x41 gives u 16 + start, v 64.
        float u = chr % 16 * 16 + start;
        float v = (chr & 255) / 16 * 16;
        float glyphWidth = end - start - 0.02F;
        float shear = italic ? 1.0F : 0.0F;
        C_96603444 tess = C_96603444.m_23865043();
        C_93396801 buf = tess.m_74061400();
        buf.m_90389466(GL11.GL_QUADS, C_90362304.f_42968381);
        buf.m_07150154(f_60959653 + shear, f_85565820, 0.0)
                .m_37170459(u / 256.0F, v / 256.0F).m_27858740();
        buf.m_07150154(f_60959653 - shear, f_85565820 + 7.99F, 0.0)
                .m_37170459(u / 256.0F, (v + 15.98F) / 256.0F).m_27858740();
        // Drawn at half scale: 16-texel cells map to 8 units, hence glyphWidth / 2 and a height of
        // 7.99.
        buf.m_07150154(f_60959653 + glyphWidth / 2.0F - shear, f_85565820 + 7.99F, 0.0)
                .m_37170459((u + glyphWidth) / 256.0F, (v + 15.98F) / 256.0F).m_27858740();
        buf.m_07150154(f_60959653 + glyphWidth / 2.0F + shear, f_85565820, 0.0)
                .m_37170459((u + glyphWidth) / 256.0F, v / 256.0F).m_27858740();
        tess.m_70070273();
        // 0x1E gives 14 / 2 + 1 = 8.
        return (end - start) / 2.0F + 1.0F;
    }
}
