// Stands in for Minecraft 1.8.9's TileEntitySignRenderer: its matrix pushes, the sign model (board and stick) and its text.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public class C_64763561 {
    private final C_94760802 model = new C_94760802().addBox(-12.0F, -14.0F, -1.0F, 24, 12, 2).addBox(-1.0F, -2.0F, -1.0F, 2, 14, 2);
    public String[] text = {"", "Graphite", "", ""};

    /**
     * Unlike the game's renderer, this stub binds no sign or destroy-stage texture and does not
     * rotate the sign by its block rotation. The text is fixed here rather than read from a sign.
     */
    public void m_07188493(double x, double y, double z, float tickDelta, int destroyStage) {
        C_37925375.m_55305366();
        C_37925375.m_89474766(x + 0.5, y + 0.75 * 0.6666667, z + 0.5);
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_55305366();
            C_37925375.m_77345436(4.0F, 2.0F, 1.0F);
            C_37925375.m_36201038(0.0625F, 0.0625F, 0.0625F);
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
        C_37925375.m_55305366();
        C_37925375.m_77345436(0.6666667F, -0.6666667F, -0.6666667F);
        this.model.m_71968273(0.0625F);
        C_37925375.m_23590488();
        // the game also sets the text's normal with GL11.glNormal3f here
        C_23014920 textRenderer = Minecraft.m_20213497().textRenderer;
        float scale = 0.015625F * 0.6666667F;
        C_37925375.m_36201038(0.0F, 0.5F * 0.6666667F, 0.07F * 0.6666667F);
        C_37925375.m_77345436(scale, -scale, scale);
        C_37925375.m_94091499(false);
        for (int i = 0; i < this.text.length; ++i) {
            textRenderer.drawString(this.text[i], -textRenderer.getStringWidth(this.text[i]) / 2, i * 10 - this.text.length * 5, 0);
        }
        C_37925375.m_94091499(true);
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        C_37925375.m_23590488();
        if (destroyStage >= 0) {
            C_37925375.m_76931806(GL11.GL_TEXTURE);
            C_37925375.m_23590488();
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
        }
    }
}
