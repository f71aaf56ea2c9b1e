// Stands in for Minecraft 1.8.9's GuiButton.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

public class C_85125467 extends Gui {
    private static final C_22168528 WIDGETS = new C_22168528("textures/gui/widgets.png");
    public int width = 200;
    public int height = 20;
    public int x;
    public int y;
    public String message;
    public boolean enabled = true;
    public boolean visible = true;

    public C_85125467(int x, int y, String message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public boolean m_07260289(Minecraft client, int mouseX, int mouseY) {
        return this.enabled && this.visible && mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    public void m_43811351(Minecraft client, int mouseX, int mouseY) {
        if (!this.visible) return;
        boolean hovered = mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
        client.m_65924382().m_69671809(WIDGETS);
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        int v = 46 + (!this.enabled ? 0 : hovered ? 2 : 1) * 20;
        this.drawTexture(this.x, this.y, 0, v, this.width / 2, this.height);
        this.drawTexture(this.x + this.width / 2, this.y, 200 - this.width / 2, v, this.width / 2, this.height);
        // A disabled button's text keeps the normal colour here, while the game greys it to
        // 10526880. The game also enables blending before drawing the two halves.
        this.drawCenteredString(client.textRenderer, this.message, this.x + this.width / 2, this.y + (this.height - 8) / 2, hovered ? 16777120 : 14737632);
    }
}
