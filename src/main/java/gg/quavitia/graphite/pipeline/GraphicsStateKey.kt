/*
 * Builds a value key from a shader key, a hash of the vertex format's layout, the current color
 * and depth formats, and packed state integers read from PipelineState and RenderState. Capture
 * reads these global sources at call time, so the key reflects whatever state is set when it is
 * called. Two keys match only when all ten fields are equal under data-class equality.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.frame.Frame
import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.types.enum_.Format

/**
 * Composite key capturing the graphics state used for pipeline compilation.
 */
data class GraphicsStateKey(
    val shaderKey: String,
    val vertexFormatId: Int, // hash of the vertex format's stride and element layout
    val vertexStride: Int,
    val colorFormat: Format,
    val depthFormat: Format,
    val assemblyRasterState: Int,
    val blendState: Int,
    val depthState: Int,
    val logicOpState: Int,
    val colorMask: Int
) {
    companion object {
        fun capture(shaderKey: String, vertexFormat: C_26773790): GraphicsStateKey {
            val state = PipelineState.current()
            return GraphicsStateKey(
                shaderKey = shaderKey,
                vertexFormatId = vertexFormatSignature(vertexFormat),
                vertexStride = vertexFormat.m_87337626(),
                colorFormat = Frame.currentColorFormat,
                depthFormat = Frame.currentDepthFormat,
                assemblyRasterState = state.assemblyRasterState,
                blendState = state.blendState,
                depthState = state.depthState,
                logicOpState = state.logicOpState,
                colorMask = RenderState.colorMask
            )
        }

        /**
         * Starts from the stride and folds in each element's three properties with multiplier 31,
         * so element order changes the result; Int overflow simply wraps. For example, a stride of
         * 12 with no elements yields 12.
         */
        private fun vertexFormatSignature(vertexFormat: C_26773790): Int {
            var hash = vertexFormat.m_87337626()
            for (element in vertexFormat.m_64127536()) {
                hash = 31 * hash + element.m_75237303().hashCode()
                hash = 31 * hash + element.m_49920987().hashCode()
                // This value is added directly as an Int, without hashCode.
                hash = 31 * hash + element.m_83508185()
            }
            return hash
        }
    }
}
