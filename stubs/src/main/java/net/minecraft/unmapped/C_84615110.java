// Stands in for Minecraft 1.8.9's RenderItem: a flat item's quad and its enchantment glint pass (two scrolled texture-matrix passes).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_84615110 {
    // the game bakes the item's quads from its texture; the stand-in item is one quad (x, y, z, colour, u, v, normal)
    private static final int[] QUAD = new int[28];

    static {
        for (int i = 0; i < 4; i++) {
            float x = i < 2 ? 0.0F : 1.0F;
            float y = i == 0 || i == 3 ? 1.0F : 0.0F;
            QUAD[i * 7] = Float.floatToRawIntBits(x);
            QUAD[i * 7 + 1] = Float.floatToRawIntBits(y);
            QUAD[i * 7 + 2] = Float.floatToRawIntBits(0.5F);
            QUAD[i * 7 + 3] = -1;
            QUAD[i * 7 + 4] = Float.floatToRawIntBits(x);
            QUAD[i * 7 + 5] = Float.floatToRawIntBits(1.0F - y);
        }
    }

    public void renderItem() {
        C_37925375.m_55305366();
        C_37925375.m_77345436(0.5F, 0.5F, 0.5F);
        C_37925375.m_36201038(-0.5F, -0.5F, -0.5F);
        this.renderModel(-1);
        // The glint is always drawn here; the game draws it only when the stack has an effect.
        this.m_39732831();
        C_37925375.m_23590488();
    }

    private void renderModel(int color) {
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_97182414);
        buffer.m_55598325(QUAD);
        for (int i = 1; i <= 4; i++) buffer.m_92003190((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, i);
        buffer.m_87372788(0.0F, 0.0F, 1.0F);
        tessellator.m_70070273();
    }

    public void m_39732831() {
        C_37925375.m_94091499(false);
        C_37925375.m_85656715(GL11.GL_EQUAL);
        C_37925375.m_04437956();
        C_37925375.m_12614319(GL11.GL_SRC_COLOR, GL11.GL_ONE);
        // The game binds the glint texture before these passes and rebinds the blocks texture
        // after them; this stub does neither, so the glint uses whatever texture is bound.
        C_37925375.m_76931806(GL11.GL_TEXTURE);
        C_37925375.m_55305366();
        C_37925375.m_77345436(8.0F, 8.0F, 8.0F);
        C_37925375.m_36201038(System.currentTimeMillis() % 3000L / 3000.0F / 8.0F, 0.0F, 0.0F);
        C_37925375.m_51248307(-50.0F, 0.0F, 0.0F, 1.0F);
        this.renderModel(-8372020);
        C_37925375.m_23590488();
        C_37925375.m_55305366();
        C_37925375.m_77345436(8.0F, 8.0F, 8.0F);
        C_37925375.m_36201038(-(System.currentTimeMillis() % 4873L / 4873.0F / 8.0F), 0.0F, 0.0F);
        C_37925375.m_51248307(10.0F, 0.0F, 0.0F, 1.0F);
        this.renderModel(-8372020);
        C_37925375.m_23590488();
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        C_37925375.m_58735801();
        C_37925375.m_85656715(GL11.GL_LEQUAL);
        C_37925375.m_94091499(true);
    }
}
