/*
 * Replaces the element-writing methods of C_93396801 through Mixin overwrites so that values go
 * straight into native memory with LWJGL MemoryUtil. Each writer builds a raw pointer from the
 * cached base address sulfide$addr, the index f_98982606 times the per-vertex byte size, and an
 * element offset. It then stores the value at the width chosen by f_01127491.m_49920987().
 * sulfide$addr is reread after m_90389466 and after every m_56817724 call, so a pointer must be
 * computed only after any growth. The quad methods patch the four vertices ending at f_98982606,
 * and m_55598325 appends raw ints through the IntBuffer view.
 */
package gg.quavitia.graphite.mixins.render.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.unmapped.C_26773790;
import net.minecraft.unmapped.C_28271920;
import net.minecraft.unmapped.C_93396801;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Abstract because Mixin merges these members into C_93396801; the (C_93396801) (Object) this
 * casts return the target instance so calls can be chained.
 */
@Mixin(C_93396801.class)
public abstract class MixinBufferBuilder {
    @Shadow
    private ByteBuffer f_70189976;

    @Shadow
    private IntBuffer f_50469851;

    /**
     * Multiplied by the vertex byte size in every pointer computed here and advanced by
     * m_55598325, so it acts as an index of whole vertices into the buffer.
     */
    @Shadow
    private int f_98982606;

    @Shadow
    private C_28271920 f_01127491;

    /**
     * Passed to m_06243885 to find the current element's byte offset; zero makes
     * sulfide$ensureVertexCapacity request room for a new vertex.
     */
    @Shadow
    private int f_15363365;

    /**
     * When true, m_78017585 writes nothing and m_92003190 stores -1 instead of a scaled color.
     */
    @Shadow
    private boolean f_19464101;

    /**
     * Added, with the two fields below, to x, y and z before positions are stored, both in
     * m_07150154 and in m_14166040.
     */
    @Shadow
    private double f_64816697;

    @Shadow
    private double f_73645810;

    @Shadow
    private double f_83028655;

    @Shadow
    private C_26773790 f_47856750;

    // native address of the backing byte buffer, refreshed whenever the buffer may change
    @Unique
    private long sulfide$addr;

    /**
     * Calls resolve to C_93396801's own method, and each return fires sulfide$afterGrow; callers
     * here pass a byte count, either one vertex size or four bytes per appended int.
     */
    @Shadow
    private void m_56817724(int size) {
    }

    /**
     * Called at the end of each element writer after its store, except when m_78017585 returns
     * early.
     */
    @Shadow
    private void m_16830792() {
    }

    @Unique
    private void sulfide$ensureVertexCapacity() {
        // Checked only at the first element of a vertex, so room for a whole vertex is requested
        // once rather than once per element.
        if (this.f_15363365 == 0) {
            // Puts the IntBuffer position at the start of the current vertex, counted in ints,
            // before the growth call runs.
            this.f_50469851.position(this.f_98982606 * this.f_47856750.m_56270704());
            this.m_56817724(this.f_47856750.m_87337626());
        }
    }

    @Unique
    private void sulfide$refreshAddr() {
        // memAddress0 gives the base address without the buffer position, so every offset below is
        // measured from byte zero of f_70189976.
        this.sulfide$addr = MemoryUtil.memAddress0(this.f_70189976);
    }

    @Inject(method = "m_90389466", at = @At("RETURN"))
    private void sulfide$afterBegin(int mode, C_26773790 format, CallbackInfo ci) {
        this.sulfide$refreshAddr();
    }

    @Inject(method = "m_56817724", at = @At("RETURN"))
    private void sulfide$afterGrow(int requestedAdditionalBytes, CallbackInfo ci) {
        // If m_56817724 replaced f_70189976, the old address would no longer match; refreshing on
        // every return keeps sulfide$addr in step.
        this.sulfide$refreshAddr();
    }

    // address of the current element within the current vertex
    @Unique
    private long sulfide$elementPtr() {
        // Example: with m_87337626() returning 28, f_98982606 at 3 and an element offset of 12,
        // the pointer is sulfide$addr + 84 + 12.
        return this.sulfide$addr + (long) this.f_98982606 * this.f_47856750.m_87337626()
                + this.f_47856750.m_06243885(this.f_15363365);
    }

    @Overwrite
    public C_93396801 m_07150154(double x, double y, double z) {
        // Must come before sulfide$elementPtr, because growth inside it refreshes sulfide$addr and
        // a pointer taken earlier could be stale.
        this.sulfide$ensureVertexCapacity();
        long p = this.sulfide$elementPtr();

        // Store widths per branch: 4-byte floats, 4-byte ints, 2-byte shorts and single bytes;
        // each later component sits one width further on.
        switch (this.f_01127491.m_49920987()) {
            case f_74826271 -> {
                // The offset is added in double precision and only the sum is narrowed: x 1.5 plus
                // offset 16.0 stores 17.5f.
                MemoryUtil.memPutFloat(p, (float) (x + this.f_64816697));
                MemoryUtil.memPutFloat(p + 4L, (float) (y + this.f_73645810));
                MemoryUtil.memPutFloat(p + 8L, (float) (z + this.f_83028655));
            }
            case f_58133493, f_38330606 -> {
                // Stores the float bits as raw ints, so the bytes match the float branch rather
                // than an integer value.
                MemoryUtil.memPutInt(p, Float.floatToRawIntBits((float) (x + this.f_64816697)));
                MemoryUtil.memPutInt(p + 4L, Float.floatToRawIntBits((float) (y + this.f_73645810)));
                MemoryUtil.memPutInt(p + 8L, Float.floatToRawIntBits((float) (z + this.f_83028655)));
            }
            case f_93250315, f_82584333 -> {
                // The sum is truncated toward zero, so 17.9 becomes 17; sums outside the short
                // range wrap.
                MemoryUtil.memPutShort(p, (short) (x + this.f_64816697));
                MemoryUtil.memPutShort(p + 2L, (short) (y + this.f_73645810));
                MemoryUtil.memPutShort(p + 4L, (short) (z + this.f_83028655));
            }
            case f_51876560, f_45355406 -> {
                MemoryUtil.memPutByte(p, (byte) (x + this.f_64816697));
                MemoryUtil.memPutByte(p + 1L, (byte) (y + this.f_73645810));
                MemoryUtil.memPutByte(p + 2L, (byte) (z + this.f_83028655));
            }
            // An unmatched type writes nothing, yet m_16830792 still runs afterwards.
            default -> {
            }
        }

        this.m_16830792();
        return (C_93396801) (Object) this;
    }

    @Overwrite
    public C_93396801 m_78017585(int red, int green, int blue, int alpha) {
        if (this.f_19464101) {
            return (C_93396801) (Object) this;
        }

        this.sulfide$ensureVertexCapacity();
        long p = this.sulfide$elementPtr();

        switch (this.f_01127491.m_49920987()) {
            case f_74826271 -> {
                // Scaled into 0 to 1: 255 gives 1.0f and 128 gives about 0.502f.
                MemoryUtil.memPutFloat(p, red / 255.0F);
                MemoryUtil.memPutFloat(p + 4L, green / 255.0F);
                MemoryUtil.memPutFloat(p + 8L, blue / 255.0F);
                MemoryUtil.memPutFloat(p + 12L, alpha / 255.0F);
            }
            case f_58133493, f_38330606 -> {
                // Stores the raw 0 to 255 values as floats with no scaling.
                MemoryUtil.memPutFloat(p, red);
                MemoryUtil.memPutFloat(p + 4L, green);
                MemoryUtil.memPutFloat(p + 8L, blue);
                MemoryUtil.memPutFloat(p + 12L, alpha);
            }
            case f_93250315, f_82584333 -> {
                MemoryUtil.memPutShort(p, (short) red);
                MemoryUtil.memPutShort(p + 2L, (short) green);
                MemoryUtil.memPutShort(p + 4L, (short) blue);
                MemoryUtil.memPutShort(p + 6L, (short) alpha);
            }
            case f_51876560, f_45355406 -> {
                // Little-endian writes red, green, blue, alpha at rising addresses, and big-endian
                // writes them in reverse.
                if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                    MemoryUtil.memPutByte(p, (byte) red);
                    MemoryUtil.memPutByte(p + 1L, (byte) green);
                    MemoryUtil.memPutByte(p + 2L, (byte) blue);
                    MemoryUtil.memPutByte(p + 3L, (byte) alpha);
                } else {
                    MemoryUtil.memPutByte(p, (byte) alpha);
                    MemoryUtil.memPutByte(p + 1L, (byte) blue);
                    MemoryUtil.memPutByte(p + 2L, (byte) green);
                    MemoryUtil.memPutByte(p + 3L, (byte) red);
                }
            }
            default -> {
            }
        }

        this.m_16830792();
        return (C_93396801) (Object) this;
    }

    @Overwrite
    public C_93396801 m_37170459(double u, double v) {
        this.sulfide$ensureVertexCapacity();
        long p = this.sulfide$elementPtr();

        switch (this.f_01127491.m_49920987()) {
            case f_74826271 -> {
                MemoryUtil.memPutFloat(p, (float) u);
                MemoryUtil.memPutFloat(p + 4L, (float) v);
            }
            case f_58133493, f_38330606 -> {
                // The cast truncates toward zero: u 2.7 stores 2 and -0.5 stores 0.
                MemoryUtil.memPutInt(p, (int) u);
                MemoryUtil.memPutInt(p + 4L, (int) v);
            }
            case f_93250315, f_82584333 -> {
                // written as (v, u)
                MemoryUtil.memPutShort(p, (short) v);
                MemoryUtil.memPutShort(p + 2L, (short) u);
            }
            case f_51876560, f_45355406 -> {
                MemoryUtil.memPutByte(p, (byte) v);
                MemoryUtil.memPutByte(p + 1L, (byte) u);
            }
            default -> {
            }
        }

        this.m_16830792();
        return (C_93396801) (Object) this;
    }

    @Overwrite
    public C_93396801 m_67536444(int u, int v) {
        this.sulfide$ensureVertexCapacity();
        long p = this.sulfide$elementPtr();

        switch (this.f_01127491.m_49920987()) {
            case f_74826271 -> {
                // The int converts to float exactly only up to 2^24 in magnitude.
                MemoryUtil.memPutFloat(p, u);
                MemoryUtil.memPutFloat(p + 4L, v);
            }
            case f_58133493, f_38330606 -> {
                MemoryUtil.memPutInt(p, u);
                MemoryUtil.memPutInt(p + 4L, v);
            }
            case f_93250315, f_82584333 -> {
                // written as (v, u)
                MemoryUtil.memPutShort(p, (short) v);
                MemoryUtil.memPutShort(p + 2L, (short) u);
            }
            case f_51876560, f_45355406 -> {
                MemoryUtil.memPutByte(p, (byte) v);
                MemoryUtil.memPutByte(p + 1L, (byte) u);
            }
            default -> {
            }
        }

        this.m_16830792();
        return (C_93396801) (Object) this;
    }

    @Overwrite
    public C_93396801 m_53550389(float x, float y, float z) {
        this.sulfide$ensureVertexCapacity();
        long p = this.sulfide$elementPtr();

        switch (this.f_01127491.m_49920987()) {
            case f_74826271 -> {
                MemoryUtil.memPutFloat(p, x);
                MemoryUtil.memPutFloat(p + 4L, y);
                MemoryUtil.memPutFloat(p + 8L, z);
            }
            case f_58133493, f_38330606 -> {
                MemoryUtil.memPutInt(p, (int) x);
                MemoryUtil.memPutInt(p + 4L, (int) y);
                MemoryUtil.memPutInt(p + 8L, (int) z);
            }
            case f_93250315, f_82584333 -> {
                // Scaled to the signed 16-bit range: 1.0 gives 0x7FFF, -1.0 gives -32767, stored
                // as 0x8001.
                MemoryUtil.memPutShort(p, (short) (((int) (x * Short.MAX_VALUE)) & 0xffff));
                MemoryUtil.memPutShort(p + 2L, (short) (((int) (y * Short.MAX_VALUE)) & 0xffff));
                MemoryUtil.memPutShort(p + 4L, (short) (((int) (z * Short.MAX_VALUE)) & 0xffff));
            }
            case f_51876560, f_45355406 -> {
                // Scaled by 127 and truncated: 0.5 gives 63 and -1.0 gives 0x81.
                MemoryUtil.memPutByte(p, (byte) (((int) (x * 127)) & 0xff));
                MemoryUtil.memPutByte(p + 1L, (byte) (((int) (y * 127)) & 0xff));
                MemoryUtil.memPutByte(p + 2L, (byte) (((int) (z * 127)) & 0xff));
            }
            default -> {
            }
        }

        this.m_16830792();
        return (C_93396801) (Object) this;
    }

    // writes one int per vertex of the last quad at the second UV element
    @Overwrite
    public void m_99290909(int brightness0, int brightness1, int brightness2, int brightness3) {
        // An int index that needs f_98982606 of at least 4; m_80510610(1) is a byte offset, so
        // dividing by 4 turns it into ints.
        int index = (this.f_98982606 - 4) * this.f_47856750.m_56270704() + this.f_47856750.m_80510610(1) / 4;
        // The byte size is shifted down to ints and multiplied back to bytes; a 32-byte vertex
        // gives a stride of 8 ints, or 32 bytes.
        int intStride = this.f_47856750.m_87337626() >> 2;
        long base = this.sulfide$addr + (long) index * 4L;
        long stride = (long) intStride * 4L;
        MemoryUtil.memPutInt(base, brightness0);
        MemoryUtil.memPutInt(base + stride, brightness1);
        MemoryUtil.memPutInt(base + stride * 2L, brightness2);
        MemoryUtil.memPutInt(base + stride * 3L, brightness3);
    }

    // adds the offset to the position floats of the last quad's four vertices
    @Overwrite
    public void m_14166040(double x, double y, double z) {
        // Writes at byte offset 0 of each vertex with no element offset, so this relies on the
        // position being each vertex's first element.
        int stride = this.f_47856750.m_56270704();
        int base = (this.f_98982606 - 4) * stride;
        for (int v = 0; v < 4; v++) {
            long p = this.sulfide$addr + (base + (long) v * stride) * 4L;
            MemoryUtil.memPutInt(p,
                    Float.floatToRawIntBits((float) (x + this.f_64816697) + Float.intBitsToFloat(MemoryUtil.memGetInt(p))));
            MemoryUtil.memPutInt(p + 4L,
                    Float.floatToRawIntBits((float) (y + this.f_73645810)
                            + Float.intBitsToFloat(MemoryUtil.memGetInt(p + 4L))));
            MemoryUtil.memPutInt(p + 8L,
                    Float.floatToRawIntBits((float) (z + this.f_83028655)
                            + Float.intBitsToFloat(MemoryUtil.memGetInt(p + 8L))));
        }
    }

    @Overwrite
    public void m_92003190(float r, float g, float b, int vertexIndex) {
        // vertexIndex counts back from f_98982606, so 1 picks the vertex just before it; the byte
        // offset is divided by 4 to get an int index.
        int index = ((this.f_98982606 - vertexIndex) * this.f_47856750.m_87337626()
                + this.f_47856750.m_81798117()) / 4;
        long p = this.sulfide$addr + (long) index * 4L;
        // Stays -1, all bytes 0xFF, when f_19464101 is set.
        int color = -1;
        if (!this.f_19464101) {
            color = MemoryUtil.memGetInt(p);
            // scale the red, green and blue channels, keeping alpha
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                // Example: with 0xFF8040C0 and r 0.5, red 0xC0 (192) becomes 96 while alpha 0xFF
                // is kept.
                int lr = (int) ((color & 255) * r);
                int lg = (int) ((color >> 8 & 255) * g);
                int lb = (int) ((color >> 16 & 255) * b);
                color = color & 0xff000000 | lb << 16 | lg << 8 | lr;
            } else {
                int lr = (int) ((color >> 24 & 255) * r);
                int lg = (int) ((color >> 16 & 255) * g);
                int lb = (int) ((color >> 8 & 255) * b);
                color = color & 255 | lr << 24 | lg << 16 | lb << 8;
            }
        }
        MemoryUtil.memPutInt(p, color);
    }

    @Overwrite
    private void m_02978536(int index, int red, int green, int blue, int alpha) {
        // index counts ints; both branches leave red, green, blue, alpha at rising addresses in
        // memory.
        long p = this.sulfide$addr + (long) index * 4L;
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            MemoryUtil.memPutInt(p, alpha << 24 | blue << 16 | green << 8 | red);
        } else {
            MemoryUtil.memPutInt(p, red << 24 | green << 16 | blue << 8 | alpha);
        }
    }

    // writes the packed normal to all four vertices of the last quad
    @Overwrite
    public void m_87372788(float x, float y, float z) {
        // Scaled by 127 and narrowed through a byte: 1.0 gives 0x7F and -1.0 gives 0x81.
        int nx = (byte) ((int) (x * 127.0F)) & 0xff;
        int ny = (byte) ((int) (y * 127.0F)) & 0xff;
        int nz = (byte) ((int) (z * 127.0F)) & 0xff;
        // The top byte stays zero, so the fourth byte of the element is cleared.
        int packed = nx | ny << 8 | nz << 16;
        int stride = this.f_47856750.m_87337626() >> 2;
        int index = (this.f_98982606 - 4) * stride + this.f_47856750.m_46462542() / 4;
        long base = this.sulfide$addr + (long) index * 4L;
        long byteStride = (long) stride * 4L;
        MemoryUtil.memPutInt(base, packed);
        MemoryUtil.memPutInt(base + byteStride, packed);
        MemoryUtil.memPutInt(base + byteStride * 2L, packed);
        MemoryUtil.memPutInt(base + byteStride * 3L, packed);
    }

    @Overwrite
    public void m_55598325(int[] data) {
        // Four bytes per int, so room for the whole array is requested and the address refreshed
        // before the put.
        this.m_56817724(data.length * 4);
        int pos = this.f_98982606 * this.f_47856750.m_56270704();
        this.f_50469851.position(pos);
        this.f_50469851.put(data);
        // Integer division counts only whole vertices: 28 ints at 7 per vertex adds 4.
        this.f_98982606 += data.length / this.f_47856750.m_56270704();
        // Leaves the IntBuffer at the end of the last whole vertex counted.
        this.f_50469851.position(this.f_98982606 * this.f_47856750.m_56270704());
    }
}
