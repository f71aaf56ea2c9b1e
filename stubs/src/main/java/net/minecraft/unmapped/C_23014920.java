// Stands in for Minecraft 1.8.9's FontRenderer: lays out strings glyph by glyph.
package net.minecraft.unmapped;

public class C_23014920 {
    private int[] f_45069205 = new int[256];
    private byte[] f_90606761 = new byte[65536];
    private final int[] colorCodes = new int[32];
    private final C_22168528 f_17758444;
    private final TextureManager textureManager;
    private float f_60959653;
    private float f_85565820;

    public C_23014920(C_22168528 fontTexture, TextureManager textureManager) {
        this.f_17758444 = fontTexture;
        this.textureManager = textureManager;
        // the game measures the widths from the font texture; the stand-in has no assets
        java.util.Arrays.fill(this.f_45069205, 6);
        this.f_45069205[' '] = 4;
        for (int i = 0; i < 32; ++i) {
            int j = (i >> 3 & 1) * 85;
            int r = (i >> 2 & 1) * 170 + j + (i == 6 ? 85 : 0);
            int g = (i >> 1 & 1) * 170 + j;
            int b = (i & 1) * 170 + j;
            if (i >= 16) {
                r /= 4;
                g /= 4;
                b /= 4;
            }
            this.colorCodes[i] = (r & 255) << 16 | (g & 255) << 8 | b & 255;
        }
    }

    public int drawString(String text, float x, float y, int color) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        C_37925375.m_64365553((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, (color >> 24 & 255) / 255.0F);
        this.f_60959653 = x;
        this.f_85565820 = y;
        for (char c : text.toCharArray()) {
            // Section-sign codes are drawn as glyphs and only codes 32 to 126 use the default
            // page; the game applies the codes and looks characters up in its own 256-entry table.
            this.f_60959653 += c >= 32 && c < 127 ? this.m_01059879(c, false) : this.m_02598855(c, false);
        }
        return (int) this.f_60959653;
    }

    public int getStringWidth(String text) {
        int width = 0;
        // The game skips section-sign codes and subtracts a Unicode glyph's start column; neither
        // happens here.
        for (char c : text.toCharArray()) width += c < 256 ? this.f_45069205[c] : (this.f_90606761[c] & 15) / 2 + 1;
        return width;
    }

    // the game draws the glyph's quad here in immediate-mode GL
    private float m_01059879(int index, boolean italic) {
        this.textureManager.m_69671809(this.f_17758444);
        return this.f_45069205[index];
    }

    private float m_02598855(char c, boolean italic) {
        if (this.f_90606761[c] == 0) return 0.0F;
        this.m_04042876(c / 256);
        return ((this.f_90606761[c] & 15) + 1 - (this.f_90606761[c] >>> 4)) / 2.0F + 1.0F;
    }

    protected void m_04042876(int page) {
        this.textureManager.m_69671809(new C_22168528(String.format("textures/font/unicode_page_%02x.png", page)));
    }

    public int m_66924653(char code) {
        return this.colorCodes["0123456789abcdef".indexOf(code)];
    }

    public static String m_68052299(String text) {
        String format = "";
        for (int i = text.indexOf('\u00a7'); i != -1 && i < text.length() - 1; i = text.indexOf('\u00a7', i + 1)) {
            char c = Character.toLowerCase(text.charAt(i + 1));
            if ("0123456789abcdef".indexOf(c) >= 0) format = "\u00a7" + c;
            else if ("klmnor".indexOf(c) >= 0) format += "\u00a7" + c;
        }
        return format;
    }
}
