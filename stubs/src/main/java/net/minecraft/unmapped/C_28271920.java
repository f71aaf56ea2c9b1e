// Stands in for Minecraft 1.8.9's VertexFormatElement.
package net.minecraft.unmapped;

public class C_28271920 {
    private final C_28271920.C_78249581 type;
    private final C_28271920.C_83569783 usage;
    private final int index;
    private final int count;

    /**
     * Usage is kept as given; the game forces an element with a non-zero index to UV.
     */
    public C_28271920(int index, C_28271920.C_78249581 type, C_28271920.C_83569783 usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public C_28271920.C_78249581 m_49920987() {
        return this.type;
    }

    public C_28271920.C_83569783 m_75237303() {
        return this.usage;
    }

    public int m_83508185() {
        return this.count;
    }

    public int getIndex() {
        return this.index;
    }

    public int getSize() {
        return this.type.size * this.count;
    }

    // element data type: FLOAT, UBYTE, BYTE, USHORT, SHORT, UINT, INT
    public enum C_78249581 {
        f_74826271(4), f_51876560(1), f_45355406(1), f_93250315(2), f_82584333(2), f_58133493(4), f_38330606(4);

        final int size;

        C_78249581(int size) {
            this.size = size;
        }
    }

    // element usage: POSITION, NORMAL, COLOR, UV, PADDING
    public enum C_83569783 {
        f_15466443, f_57868036, f_33471100, f_45563463, f_08309305
    }
}
