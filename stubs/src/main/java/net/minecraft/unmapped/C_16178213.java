// Stands in for Minecraft 1.8.9's GuiTextField.
package net.minecraft.unmapped;

public class C_16178213 extends Gui {
    private final C_23014920 textRenderer;
    public int f_62122459;
    public int f_90267608;
    private final int f_63065497;
    private final int f_30184164;
    private boolean f_72813885 = true;
    private String text = "";

    public C_16178213(C_23014920 textRenderer, int x, int y, int width, int height) {
        this.textRenderer = textRenderer;
        this.f_62122459 = x;
        this.f_90267608 = y;
        this.f_63065497 = width;
        this.f_30184164 = height;
    }

    public void setText(String text) {
        // Keeps any length; the game cuts the text to its maximum length, 32 by default.
        this.text = text;
    }

    public void m_30049367() {
        if (!this.f_72813885) return;
        fill(this.f_62122459 - 1, this.f_90267608 - 1, this.f_62122459 + this.f_63065497 + 1, this.f_90267608 + this.f_30184164 + 1, -6250336);
        fill(this.f_62122459, this.f_90267608, this.f_62122459 + this.f_63065497, this.f_90267608 + this.f_30184164, -16777216);
        this.textRenderer.drawString(this.text, this.f_62122459 + 4, this.f_90267608 + (this.f_30184164 - 8) / 2, 14737632);
    }
}
