// Stands in for Minecraft 1.8.9's GuiMainMenu (title screen), with a text field below its button.
package net.minecraft.unmapped;

public class C_95462098 extends C_85740840 {
    public C_16178213 textField;

    @Override
    public void init() {
        this.buttons.add(new C_85125467(this.width / 2 - 100, this.height / 4 + 48, "Singleplayer"));
        this.textField = new C_16178213(this.textRenderer, this.width / 2 - 100, this.height / 4 + 88, 200, 20);
        this.textField.setText("Graphite");
    }

    @Override
    public void m_93956703(int mouseX, int mouseY, float tickDelta) {
        C_37925375.m_34926523();
        this.m_31936294(mouseX, mouseY, tickDelta);
        C_37925375.m_65692258();
        this.m_58083806(0, 0, this.width, this.height, -2130706433, 16777215);
        this.m_58083806(0, 0, this.width, this.height, 0, Integer.MIN_VALUE);
        this.textRenderer.drawString("Minecraft 1.8.9", 2, this.height - 10, -1);
        this.textField.m_30049367();
        super.m_93956703(mouseX, mouseY, tickDelta);
    }

    // the game renders the panorama into a 256x256 viewport, blurs it and stretches it over the
    // screen; the stand-in has no panorama textures, so only the viewport switch is left
    private void m_31936294(int mouseX, int mouseY, float tickDelta) {
        C_37925375.m_22122865(0, 0, 256, 256);
        C_37925375.m_22122865(0, 0, this.client.width, this.client.height);
    }
}
