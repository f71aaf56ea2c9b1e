// Stands in for the unavailable net.prismclient.vulkan wrapper library (geometry values).
package net.prismclient.vulkan.api.types.geometry

data class Extent2D(val width: Int, val height: Int)

data class Extent3D(val width: Int, val height: Int, val depth: Int)

data class Offset2D(val x: Int = 0, val y: Int = 0)

data class Offset3D(val x: Int, val y: Int, val z: Int)

data class Rect2D(val offset: Offset2D, val extent: Extent2D)

/** minDepth 0, maxDepth 1. */
data class Viewport(val x: Float, val y: Float, val width: Float, val height: Float)
