// Stands in for the unavailable net.prismclient.vulkan wrapper library (clear values).
package net.prismclient.vulkan.api.types.clear

data class ClearColorValue(val red: Float, val green: Float, val blue: Float, val alpha: Float)

data class ClearDepthStencilValue(val depth: Float, val stencil: Int = 0)

sealed class ClearValue {
    data class Color(val value: ClearColorValue) : ClearValue()

    data class DepthStencil(val value: ClearDepthStencilValue) : ClearValue()
}
