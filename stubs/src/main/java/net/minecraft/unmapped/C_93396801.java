// Stands in for Minecraft 1.8.9's WorldRenderer (buffer builder): vertices written into a direct buffer.
package net.minecraft.unmapped;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class C_93396801 {
    private ByteBuffer f_70189976;
    private IntBuffer f_50469851;
    private int f_98982606;
    private C_28271920 f_01127491;
    private int f_15363365;
    /**
     * Nothing in this stub sets this to true. In the game, noColor() sets it, after which colour
     * writes are skipped.
     */
    private boolean f_19464101;
    private int drawMode;
    private double f_64816697;
    private double f_73645810;
    private double f_83028655;
    private C_26773790 f_47856750;
    private boolean drawing;

    public C_93396801(int sizeInInts) {
        this.f_70189976 = ByteBuffer.allocateDirect(sizeInInts * 4).order(ByteOrder.nativeOrder());
        this.f_50469851 = this.f_70189976.asIntBuffer();
    }

    private void m_56817724(int size) {
        // The game rounds size up to 4 bytes for this check and grows by size rounded up to a
        // multiple of 2097152; here it adds a flat 2097152 plus size.
        if (size / 4 > this.f_50469851.remaining() || this.f_98982606 * this.f_47856750.m_87337626() + size > this.f_70189976.capacity()) {
            int position = this.f_50469851.position();
            ByteBuffer grown = ByteBuffer.allocateDirect(this.f_70189976.capacity() + 2097152 + size).order(ByteOrder.nativeOrder());
            this.f_70189976.position(0);
            grown.put(this.f_70189976);
            grown.rewind();
            this.f_70189976 = grown;
            this.f_50469851 = grown.asIntBuffer();
            this.f_50469851.position(position);
        }
    }

    public void m_90389466(int mode, C_26773790 format) {
        if (this.drawing) throw new IllegalStateException("Already building!");
        this.drawing = true;
        this.f_98982606 = 0;
        this.f_15363365 = 0;
        this.drawMode = mode;
        this.f_47856750 = format;
        this.f_01127491 = format.getElement(0);
        this.f_19464101 = false;
        this.f_70189976.limit(this.f_70189976.capacity());
    }

    public void finishDrawing() {
        if (!this.drawing) throw new IllegalStateException("Not building!");
        this.drawing = false;
        this.f_70189976.position(0);
        this.f_70189976.limit(this.f_98982606 * this.f_47856750.m_87337626());
    }

    private void m_16830792() {
        this.f_15363365 = (this.f_15363365 + 1) % this.f_47856750.getElementCount();
        this.f_01127491 = this.f_47856750.getElement(this.f_15363365);
        if (this.f_01127491.m_75237303() == C_28271920.C_83569783.f_08309305) this.m_16830792();
    }

    public void m_27858740() {
        ++this.f_98982606;
        this.m_56817724(this.f_47856750.m_87337626());
    }

    private int elementOffset() {
        return this.f_98982606 * this.f_47856750.m_87337626() + this.f_47856750.m_06243885(this.f_15363365);
    }

    public C_93396801 m_07150154(double x, double y, double z) {
        // Written as floats whatever the element's type; the game's pos and tex switch on the type
        // (float, int, short or byte).
        int i = this.elementOffset();
        this.f_70189976.putFloat(i, (float) (x + this.f_64816697));
        this.f_70189976.putFloat(i + 4, (float) (y + this.f_73645810));
        this.f_70189976.putFloat(i + 8, (float) (z + this.f_83028655));
        this.m_16830792();
        return this;
    }

    public C_93396801 m_78017585(int red, int green, int blue, int alpha) {
        if (this.f_19464101) return this;
        int i = this.elementOffset();
        // Bytes go in RGBA order on every platform here; the game writes ABGR when the native
        // order is big-endian.
        this.f_70189976.put(i, (byte) red).put(i + 1, (byte) green).put(i + 2, (byte) blue).put(i + 3, (byte) alpha);
        this.m_16830792();
        return this;
    }

    public C_93396801 m_37170459(double u, double v) {
        int i = this.elementOffset();
        this.f_70189976.putFloat(i, (float) u);
        this.f_70189976.putFloat(i + 4, (float) v);
        this.m_16830792();
        return this;
    }

    public C_93396801 m_67536444(int u, int v) {
        int i = this.elementOffset();
        this.f_70189976.putShort(i, (short) v);
        this.f_70189976.putShort(i + 2, (short) u);
        this.m_16830792();
        return this;
    }

    public C_93396801 m_53550389(float x, float y, float z) {
        int i = this.elementOffset();
        this.f_70189976.put(i, (byte) (x * 127.0F)).put(i + 1, (byte) (y * 127.0F)).put(i + 2, (byte) (z * 127.0F));
        this.m_16830792();
        return this;
    }

    // the post-vertex writes below act on the last quad's four vertices
    public void m_99290909(int b0, int b1, int b2, int b3) {
        int i = (this.f_98982606 - 4) * this.f_47856750.m_56270704() + this.f_47856750.m_80510610(1) / 4;
        int stride = this.f_47856750.m_56270704();
        this.f_50469851.put(i, b0).put(i + stride, b1).put(i + stride * 2, b2).put(i + stride * 3, b3);
    }

    public void m_14166040(double x, double y, double z) {
        int stride = this.f_47856750.m_87337626();
        for (int v = 0; v < 4; v++) {
            int i = (this.f_98982606 - 4 + v) * stride;
            this.f_70189976.putFloat(i, (float) (x + this.f_64816697) + this.f_70189976.getFloat(i));
            this.f_70189976.putFloat(i + 4, (float) (y + this.f_73645810) + this.f_70189976.getFloat(i + 4));
            this.f_70189976.putFloat(i + 8, (float) (z + this.f_83028655) + this.f_70189976.getFloat(i + 8));
        }
    }

    public void m_92003190(float red, float green, float blue, int vertexFromEnd) {
        // Only the little-endian colour layout is handled; the game has a separate big-endian
        // branch.
        int i = ((this.f_98982606 - vertexFromEnd) * this.f_47856750.m_87337626() + this.f_47856750.m_81798117()) / 4;
        int color = -1;
        if (!this.f_19464101) {
            int c = this.f_50469851.get(i);
            int r = (int) ((c & 255) * red);
            int g = (int) ((c >> 8 & 255) * green);
            int b = (int) ((c >> 16 & 255) * blue);
            color = c & 0xff000000 | b << 16 | g << 8 | r;
        }
        this.f_50469851.put(i, color);
    }

    private void m_02978536(int index, int red, int green, int blue, int alpha) {
        this.f_50469851.put(index, alpha << 24 | blue << 16 | green << 8 | red);
    }

    public void m_87372788(float x, float y, float z) {
        int packed = ((byte) (x * 127.0F) & 255) | ((byte) (y * 127.0F) & 255) << 8 | ((byte) (z * 127.0F) & 255) << 16;
        int stride = this.f_47856750.m_56270704();
        int i = (this.f_98982606 - 4) * stride + this.f_47856750.m_46462542() / 4;
        for (int v = 0; v < 4; v++) this.f_50469851.put(i + v * stride, packed);
    }

    public void m_55598325(int[] data) {
        this.m_56817724(data.length * 4);
        this.f_50469851.position(this.f_98982606 * this.f_47856750.m_56270704());
        this.f_50469851.put(data);
        this.f_98982606 += data.length / this.f_47856750.m_56270704();
    }

    public ByteBuffer getByteBuffer() {
        return this.f_70189976;
    }

    public int m_34710145() {
        return this.f_98982606;
    }

    public int m_06051074() {
        return this.drawMode;
    }

    public C_26773790 m_94117291() {
        return this.f_47856750;
    }
}
