// Stands in for Minecraft 1.8.9's Tessellator: the shared buffer builder and its uploader.
package net.minecraft.unmapped;

public class C_96603444 {
    private static final C_96603444 INSTANCE = new C_96603444(2097152);
    private final C_93396801 buffer;
    private final C_17281583 uploader = new C_17281583();

    public C_96603444(int sizeInInts) {
        this.buffer = new C_93396801(sizeInInts);
    }

    public static C_96603444 m_23865043() {
        return INSTANCE;
    }

    public C_93396801 m_74061400() {
        return this.buffer;
    }

    public void m_70070273() {
        this.buffer.finishDrawing();
        this.uploader.m_56354013(this.buffer);
    }
}
