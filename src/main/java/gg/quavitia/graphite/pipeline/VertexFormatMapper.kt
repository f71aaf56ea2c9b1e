/*
 * Builds a VertexInputState from a C_26773790 vertex format, turning each of its elements into one
 * input attribute on a single interleaved binding. toVertexInputState walks the elements in order
 * and asks mapLocation for each one's shader location and mapFormat for its Format. Any element
 * type, or type pair, that the code does not handle throws through error. The running UV count is
 * the only state carried between elements, so the elements must be handled in their listed order.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.compatibility.IVertexFormat
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.prismclient.vulkan.api.pipeline.VertexInputAttribute
import net.prismclient.vulkan.api.pipeline.VertexInputBinding
import net.prismclient.vulkan.api.pipeline.VertexInputState
import net.prismclient.vulkan.api.types.enum_.Format

object VertexFormatMapper {
    fun toVertexInputState(vertexFormat: C_26773790): VertexInputState {
        val attributes = ArrayList<VertexInputAttribute>()
        // When the format implements IVertexFormat, its getOffset supplies attribute offsets;
        // otherwise m_06243885 does.
        val runtimeFormat = vertexFormat as? IVertexFormat
        var uvLocationOffset = 0
        // index still counts skipped elements, so each offset is looked up by the element's
        // position in the full list.
        vertexFormat.m_64127536().forEachIndexed { index, element ->
            if (element.m_75237303() == C_28271920.C_83569783.f_08309305) return@forEachIndexed
            // The offset is read before the increment below, so the first f_45563463 element sees
            // offset 0.
            val location = mapLocation(element, uvLocationOffset)
            // Each UV element takes the next location after the previous one, past the normal's location 4
            if (element.m_75237303() == C_28271920.C_83569783.f_45563463) uvLocationOffset++
            attributes += VertexInputAttribute(
                location,
                0,
                mapFormat(element),
                runtimeFormat?.getOffset(index) ?: vertexFormat.m_06243885(index)
            )
        }

        // Every attribute is on binding 0, whose stride is the format's m_87337626.
        return VertexInputState(
            listOf(VertexInputBinding(0, vertexFormat.m_87337626())),
            attributes
        )
    }

    /**
     * The Format depends on both the element's m_75237303 type and its m_49920987 value, except
     * for f_57868036, which maps to one Format whatever the second value is.
     */
    private fun mapFormat(element: C_28271920): Format {
        return when (element.m_75237303()) {
            C_28271920.C_83569783.f_15466443 -> when (element.m_49920987()) {
                C_28271920.C_78249581.f_74826271 -> Format.R32G32B32_SFloat
                C_28271920.C_78249581.f_82584333 -> Format.R16G16B16A16_SInt
                C_28271920.C_78249581.f_45355406 -> Format.R8G8B8A8_SInt
                else -> unsupported(element)
            }

            C_28271920.C_83569783.f_33471100 -> when (element.m_49920987()) {
                C_28271920.C_78249581.f_51876560 -> Format.R8G8B8A8_UNorm
                C_28271920.C_78249581.f_58133493 -> Format.R32_UInt
                else -> unsupported(element)
            }

            C_28271920.C_83569783.f_45563463 -> when (element.m_49920987()) {
                C_28271920.C_78249581.f_74826271 -> Format.R32G32_SFloat
                C_28271920.C_78249581.f_82584333 -> Format.R16G16_SInt
                C_28271920.C_78249581.f_58133493 -> Format.R32_UInt
                C_28271920.C_78249581.f_93250315 -> Format.R16G16_UInt
                else -> unsupported(element)
            }

            C_28271920.C_83569783.f_57868036 -> Format.R8G8B8A8_SNorm
            else -> unsupported(element)
        }
    }

    private fun mapLocation(element: C_28271920, uvLocationOffset: Int): Int {
        return when (element.m_75237303()) {
            C_28271920.C_83569783.f_15466443 -> 0
            C_28271920.C_83569783.f_33471100 -> 1
            // Offsets 0 and 1 give locations 2 and 3, while offsets 2 and 3 give 5 and 6.
            C_28271920.C_83569783.f_45563463 -> if (uvLocationOffset < 2) 2 + uvLocationOffset else 3 + uvLocationOffset
            C_28271920.C_83569783.f_57868036 -> 4
            else -> error("Unknown vertex element type: ${element.m_75237303()}")
        }
    }

    /**
     * Returning Nothing lets this stand as a when branch of any result type; error throws
     * IllegalStateException.
     */
    private fun unsupported(element: C_28271920): Nothing {
        error(
            "Unsupported vertex element ${element.m_75237303()}/${element.m_49920987()}."
        )
    }
}
