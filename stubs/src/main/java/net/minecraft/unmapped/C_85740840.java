// Stands in for Minecraft 1.8.9's GuiScreen: a screen with buttons over a background.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public class C_85740840 extends Gui {
    private static final C_22168528 BACKGROUND = new C_22168528("textures/gui/options_background.png");
    public final List<C_85125467> buttons = new ArrayList<>();
    protected Minecraft client;
    protected C_23014920 textRenderer;
    public int width;
    public int height;

    public void init(Minecraft client, int width, int height) {
        this.client = client;
        this.textRenderer = client.textRenderer;
        this.width = width;
        this.height = height;
        this.buttons.clear();
        this.init();
    }

    public void init() {
    }

    public void m_93956703(int mouseX, int mouseY, float tickDelta) {
        // The game then draws the screen's labels as well; this stub has only buttons.
        for (C_85125467 button : this.buttons) button.m_43811351(this.client, mouseX, mouseY);
    }

    public void m_35226578(int tint) {
        C_37925375.m_04437956();
        C_37925375.m_31619385();
        this.client.m_65924382().m_69671809(BACKGROUND);
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019);
        buffer.m_07150154(0.0, this.height, 0.0).m_37170459(0.0, this.height / 32.0F + tint).m_78017585(64, 64, 64, 255).m_27858740();
        buffer.m_07150154(this.width, this.height, 0.0).m_37170459(this.width / 32.0F, this.height / 32.0F + tint).m_78017585(64, 64, 64, 255).m_27858740();
        buffer.m_07150154(this.width, 0.0, 0.0).m_37170459(this.width / 32.0F, tint).m_78017585(64, 64, 64, 255).m_27858740();
        buffer.m_07150154(0.0, 0.0, 0.0).m_37170459(0.0, tint).m_78017585(64, 64, 64, 255).m_27858740();
        tessellator.m_70070273();
    }
}
