/*
 * Checks VertexFormatMapper.toVertexInputState, which turns a vertex format into one binding with
 * a stride and a list of attributes, each with a location, a Vulkan format and a byte offset.
 * format builds a format element by element, giving f_45563463 elements rising indices from 0 and
 * every other element index 0. mapped reduces the result to (location, format, offset) triples.
 */
package gg.quavitia.graphite.pipeline

import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.minecraft.unmapped.C_28271920.C_78249581
import net.minecraft.unmapped.C_28271920.C_83569783
import net.minecraft.unmapped.C_90362304
import net.prismclient.vulkan.api.pipeline.VertexInputAttribute
import net.prismclient.vulkan.api.pipeline.VertexInputBinding
import net.prismclient.vulkan.api.types.enum_.Format
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VertexFormatMapperTest {
    private fun format(vararg elements: Triple<C_78249581, C_83569783, Int>) = C_26773790().apply {
        var uv = 0
        for ((type, usage, count) in elements) m_47489906(C_28271920(if (usage == C_83569783.f_45563463) uv++ else 0, type, usage, count))
    }

    private fun mapped(format: C_26773790) = VertexFormatMapper.toVertexInputState(format).attributes
        .map { Triple(it.location, it.format, it.offset) }

    @Test
    fun `vertex elements map to locations, formats and offsets`() {
        val state = VertexFormatMapper.toVertexInputState(C_90362304.f_09254127)
        // A single binding at 0 whose stride is the sum of element sizes, 12 + 8 + 4 + 4 = 28.
        // Offsets 0, 12, 20 and 24 follow element order, while locations depend on the element's
        // kind.
        assertEquals(listOf(VertexInputBinding(0, 28)), state.bindings)
        assertEquals(listOf(
            VertexInputAttribute(0, 0, Format.R32G32B32_SFloat, 0), VertexInputAttribute(2, 0, Format.R32G32_SFloat, 12),
            VertexInputAttribute(3, 0, Format.R16G16_SInt, 20), VertexInputAttribute(1, 0, Format.R8G8B8A8_UNorm, 24),
        ), state.attributes)
        // normals at location 4, padding skipped
        assertEquals(Triple(4, Format.R8G8B8A8_SNorm, 24), mapped(C_90362304.f_97182414).last())
        assertEquals(4, mapped(C_90362304.f_97182414).size)

        val packed = format(
            Triple(C_78249581.f_82584333, C_83569783.f_15466443, 3), Triple(C_78249581.f_58133493, C_83569783.f_33471100, 1),
            Triple(C_78249581.f_58133493, C_83569783.f_45563463, 1), Triple(C_78249581.f_93250315, C_83569783.f_45563463, 2),
        )
        // A three-component 16-bit element maps to a four-component format but advances the offset
        // by only 6 bytes. The three 4-byte elements then sit at 6, 10 and 14.
        assertEquals(listOf(Triple(0, Format.R16G16B16A16_SInt, 0), Triple(1, Format.R32_UInt, 6),
            Triple(2, Format.R32_UInt, 10), Triple(3, Format.R16G16_UInt, 14)), mapped(packed))
        // a third UV goes past the normal's location
        val uvs = format(
            Triple(C_78249581.f_74826271, C_83569783.f_15466443, 3), Triple(C_78249581.f_74826271, C_83569783.f_45563463, 2),
            Triple(C_78249581.f_82584333, C_83569783.f_45563463, 2), Triple(C_78249581.f_74826271, C_83569783.f_45563463, 2),
            Triple(C_78249581.f_45355406, C_83569783.f_57868036, 3),
        )
        // Locations come from usage and UV index, not from position in the format.
        assertEquals(listOf(0, 2, 3, 5, 4), mapped(uvs).map { it.first })
        // A three-component element of this type also widens to a four-component format.
        assertEquals(Format.R8G8B8A8_SInt, mapped(format(Triple(C_78249581.f_45355406, C_83569783.f_15466443, 3)))[0].second)

        // A combination with no mapping throws IllegalStateException instead of yielding an
        // attribute.
        val error = assertThrows<IllegalStateException> {
            VertexFormatMapper.toVertexInputState(format(Triple(C_78249581.f_74826271, C_83569783.f_33471100, 4)))
        }
        assertTrue(error.message!!.startsWith("Unsupported vertex element"), error.message)
    }
}
