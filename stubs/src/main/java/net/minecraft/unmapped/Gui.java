// Stands in for Minecraft 1.8.9's Gui (drawing helpers of screens and widgets; name not pinned by the mod).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class Gui {
    /**
     * The game first swaps x1 with x2, and y1 with y2, whenever the first is smaller; this stub
     * uses the corners as given.
     */
    public static void fill(int x1, int y1, int x2, int y2, int color) {
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        C_37925375.m_94088189();
        C_37925375.m_52015173();
        C_37925375.m_55656894(770, 771, 1, 0);
        C_37925375.m_64365553((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >> 24 & 255) / 255.0F);
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_63729920);
        buffer.m_07150154(x1, y2, 0.0).m_27858740();
        buffer.m_07150154(x2, y2, 0.0).m_27858740();
        buffer.m_07150154(x2, y1, 0.0).m_27858740();
        buffer.m_07150154(x1, y1, 0.0).m_27858740();
        tessellator.m_70070273();
        C_37925375.m_33736929();
        C_37925375.m_72824863();
    }

    /**
     * The game places these vertices, and those of drawTexture, at the Gui's zLevel; this stub has
     * no such field and always uses 0.
     */
    protected void m_58083806(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        C_37925375.m_52015173();
        C_37925375.m_94088189();
        C_37925375.m_34926523();
        C_37925375.m_55656894(770, 771, 1, 0);
        C_37925375.m_10475227(GL11.GL_SMOOTH);
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_58409821);
        buffer.m_07150154(x2, y1, 0.0).m_78017585(colorTop >> 16 & 255, colorTop >> 8 & 255, colorTop & 255, colorTop >>> 24).m_27858740();
        buffer.m_07150154(x1, y1, 0.0).m_78017585(colorTop >> 16 & 255, colorTop >> 8 & 255, colorTop & 255, colorTop >>> 24).m_27858740();
        buffer.m_07150154(x1, y2, 0.0).m_78017585(colorBottom >> 16 & 255, colorBottom >> 8 & 255, colorBottom & 255, colorBottom >>> 24).m_27858740();
        buffer.m_07150154(x2, y2, 0.0).m_78017585(colorBottom >> 16 & 255, colorBottom >> 8 & 255, colorBottom & 255, colorBottom >>> 24).m_27858740();
        tessellator.m_70070273();
        C_37925375.m_10475227(GL11.GL_FLAT);
        C_37925375.m_72824863();
        C_37925375.m_65692258();
        C_37925375.m_33736929();
    }

    public void drawTexture(int x, int y, int u, int v, int width, int height) {
        float f = 0.00390625F;
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_42968381);
        buffer.m_07150154(x, y + height, 0.0).m_37170459(u * f, (v + height) * f).m_27858740();
        buffer.m_07150154(x + width, y + height, 0.0).m_37170459((u + width) * f, (v + height) * f).m_27858740();
        buffer.m_07150154(x + width, y, 0.0).m_37170459((u + width) * f, v * f).m_27858740();
        buffer.m_07150154(x, y, 0.0).m_37170459(u * f, v * f).m_27858740();
        tessellator.m_70070273();
    }

    public void drawCenteredString(C_23014920 textRenderer, String text, int x, int y, int color) {
        // The game calls drawStringWithShadow here; this stub calls drawString.
        textRenderer.drawString(text, x - textRenderer.getStringWidth(text) / 2, y, color);
    }
}
