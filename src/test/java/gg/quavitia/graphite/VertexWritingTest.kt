/*
 * Checks how the buffer builder C_93396801 lays out vertex bytes and how VertexFormatMapper
 * derives attribute offsets from a vertex format. Vertices are written with the chained element
 * calls. The raw ByteBuffer is read back through the ABufferBuilder accessor and fetched again
 * after further writes. Separate cases cover editing the last quad in place, the encoding of each
 * element data type, quad normals and appending raw int data.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.mixins.access.ABufferBuilder
import gg.quavitia.graphite.pipeline.VertexFormatMapper
import java.nio.ByteBuffer
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.minecraft.unmapped.C_28271920.C_78249581
import net.minecraft.unmapped.C_28271920.C_83569783
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_93396801
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11

class VertexWritingTest {
    /**
     * The cast to the mixin accessor exposes the builder's backing buffer. Callers read it again
     * after writing, since the builder grows as vertices are added.
     */
    private fun C_93396801.bytes(): ByteBuffer = (this as ABufferBuilder).buffer

    @Test
    fun `buffer builder writes each element at its offset and edits the last quad`() {
        // position 3f, colour 4ub, uv 2f, lightmap 2s: 28 bytes a vertex; 8 ints grow on the first vertex end
        val builder = C_93396801(8)
        builder.m_90389466(GL11.GL_QUADS, C_90362304.f_51724203)
        for (i in 0 until 4) {
            builder.m_07150154(i.toDouble(), 2.0 * i, -1.0).m_78017585(10 * i, 20, 30, 255)
                .m_37170459(0.5, 0.25 * i).m_67536444(240, 16 * i).m_27858740()
        }
        var b = builder.bytes()
        for (i in 0 until 4) {
            // Vertex i starts at i * 28: position at +0, colour at +12, uv at +16 and lightmap at
            // +24.
            val v = i * 28
            assertEquals(listOf(i.toFloat(), 2f * i, -1f), List(3) { b.getFloat(v + it * 4) })
            assertEquals(listOf(10 * i, 20, 30, 255), List(4) { b.get(v + 12 + it).toInt() and 0xFF })
            assertEquals(listOf(0.5f, 0.25f * i), List(2) { b.getFloat(v + 16 + it * 4) })
            // The shorts come back as (16 * i, 240), the reverse of the order passed to
            // m_67536444(240, 16 * i).
            assertEquals(listOf(16 * i, 240), List(2) { b.getShort(v + 24 + it * 2).toInt() })
        }

        // After these three calls, the int at +24 of the last quad's vertices holds 1 to 4. x
        // becomes 100 + i and z goes from -1 to -1 + 0.5 = -0.5. Only vertex 2's colour changes,
        // from (20, 20, 30) to (20 * 0.5, 20 * 1, 30 * 0) = (10, 20, 0).
        builder.m_99290909(1, 2, 3, 4)
        builder.m_14166040(100.0, 0.0, 0.5)
        builder.m_92003190(0.5f, 1f, 0f, 2)
        b = builder.bytes()
        for (i in 0 until 4) {
            val v = i * 28
            assertEquals(listOf(100f + i, 2f * i, -0.5f), List(3) { b.getFloat(v + it * 4) })
            assertEquals(i + 1, b.getInt(v + 24))
            val rgba = if (i == 2) listOf(10, 20, 0, 255) else listOf(10 * i, 20, 30, 255)
            assertEquals(rgba, List(4) { b.get(v + 12 + it).toInt() and 0xFF })
        }

        // the vertex format's cached offsets follow its construction, copy, clear and additions
        fun offsets(format: C_26773790) = VertexFormatMapper.toVertexInputState(format).attributes.map { it.offset }
        // The copy starts with the source's elements, so its offsets are 0, 12, 16 and 24, as in
        // the 28-byte layout.
        val copy = C_26773790(C_90362304.f_51724203)
        assertEquals(listOf(0, 12, 16, 24), offsets(copy))
        // After clearing, adding TEX_2F (8 bytes) and then COLOR_4UB puts the colour at offset 8.
        copy.m_14371577()
        copy.m_47489906(C_90362304.TEX_2F).m_47489906(C_90362304.COLOR_4UB)
        assertEquals(listOf(0, 8), offsets(copy))
    }

    @Test
    fun `each element data type is written in its own layout`() {
        fun element(type: C_78249581, usage: C_83569783, count: Int, index: Int = 0) = C_28271920(index, type, usage, count)
        fun written(type: C_78249581, read: (ByteBuffer, Int) -> Float): List<Float> {
            val format = C_26773790()
            // Five elements share one data type: position 3, colour 4, two uv sets of 2 at indices
            // 0 and 1, and normal 3. That gives 3 + 4 + 2 + 2 + 3 = 14 values per vertex.
            format.m_47489906(element(type, C_83569783.f_15466443, 3)).m_47489906(element(type, C_83569783.f_33471100, 4))
                .m_47489906(element(type, C_83569783.f_45563463, 2)).m_47489906(element(type, C_83569783.f_45563463, 2, 1))
                .m_47489906(element(type, C_83569783.f_57868036, 3))
            val builder = C_93396801(64)
            builder.m_90389466(GL11.GL_TRIANGLES, format)
            builder.m_07150154(1.5, -2.0, 3.0).m_78017585(10, 20, 30, 40).m_37170459(0.25, 7.0).m_67536444(240, 5)
                .m_53550389(0.6f, -0.8f, 0f)
            // Value k is read at k times the type's size, so the test expects the 14 values packed
            // back to back.
            return List(14) { read(builder.bytes(), it) }
        }
        // With floats every value comes back as passed, except colour bytes, which are divided by
        // 255.
        assertEquals(listOf(1.5f, -2f, 3f, 10 / 255f, 20 / 255f, 30 / 255f, 40 / 255f, 0.25f, 7f, 240f, 5f, 0.6f, -0.8f, 0f),
            written(C_78249581.f_74826271) { b, i -> b.getFloat(i * 4) })
        // ints: the position keeps the float bits and the colour is written as floats
        assertEquals(listOf(1.5f, -2f, 3f, 10f, 20f, 30f, 40f, 0f, 7f, 240f, 5f, 0f, 0f, 0f),
            written(C_78249581.f_38330606) { b, i -> if (i < 7) b.getFloat(i * 4) else b.getInt(i * 4).toFloat() })
        // shorts and bytes: uvs are written as (v, u), normals scaled to the type's range as the game does
        assertEquals(listOf(1f, -2f, 3f, 10f, 20f, 30f, 40f, 7f, 0f, 5f, 240f, 19660f, -26213f, 0f),
            written(C_78249581.f_82584333) { b, i -> b.getShort(i * 2).toFloat() })
        // Normals are multiplied by the type's maximum and truncated toward zero. For shorts, 0.6
        // * 32767 gives 19660 and -0.8 gives -26213. For bytes, 0.6 * 127 gives 76 and -0.8 gives
        // -101, and the lightmap's 240 wraps to -16.
        assertEquals(listOf(1f, -2f, 3f, 10f, 20f, 30f, 40f, 7f, 0f, 5f, -16f, 76f, -101f, 0f),
            written(C_78249581.f_45355406) { b, i -> b.get(i).toFloat() })
    }

    @Test
    fun `quad normals and raw vertex data`() {
        // position 3f, colour 4ub, uv 2f, normal 3b + padding: 28 bytes
        val builder = C_93396801(64)
        builder.m_90389466(GL11.GL_QUADS, C_90362304.f_97182414)
        repeat(4) { builder.m_07150154(0.0, 0.0, 0.0).m_78017585(0, 0, 0, 0).m_37170459(0.0, 0.0).m_53550389(0f, 0f, 0f).m_27858740() }
        // m_87372788 writes the same normal into all four vertices of the quad. As signed bytes, 1
        // becomes 0x7F and -1 becomes 0x81.
        builder.m_87372788(0f, 1f, -1f)
        assertEquals(List(4) { 0x817F00 }, List(4) { builder.bytes().getInt(it * 28 + 24) })

        // The 14 raw ints follow the four written vertices. At 7 ints per 28-byte vertex they add
        // 2 vertices, so m_34710145 reports 4 + 2 = 6.
        builder.m_55598325(IntArray(14) { it + 1 })
        assertEquals(6, builder.m_34710145())
        assertEquals((1..14).toList(), List(14) { builder.bytes().getInt(4 * 28 + it * 4) })
    }
}
