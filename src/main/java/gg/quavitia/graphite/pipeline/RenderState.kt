/*
 * Holds render state in one global object that Java setters write: depth, blend, cull, logic-op,
 * polygon-offset, clear and color-mask values, plus uniform blocks in off-heap buffers.
 * Uniform.put and the uniform-related setters bump uniformStateVersion, so a reader can compare
 * one number instead of the bytes. Matrices follow a set order: projection and model-view are
 * stored first, then calculateMVP multiplies them into MVP; applyMVP does all three steps. Blend
 * settings are not kept here but are passed on to PipelineState.blendInfo.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.Frame
import java.nio.ByteBuffer
import net.prismclient.vulkan.api.interop.RawHandles
import org.joml.Matrix4f
import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkPhysicalDeviceProperties

/**
 * GL-like state set by the mixins, and the uniform blocks GraphiteDraw pushes as constants.
 */
object RenderState {
    // A native block that Java writes through [ptr] and Kotlin reads through [buffer].
    class Uniform(size: Int) {
        /**
         * Zero-filled, so a block never written reads as zeros (shaderFogColor and overlayColor
         * until set, MVP until calculateMVP).
         */
        val buffer: ByteBuffer = MemoryUtil.memCalloc(size)
        val ptr: Long = MemoryUtil.memAddress(buffer)

        fun put(vararg values: Float) {
            // Writes with absolute offsets from byte 0, so the buffer's position never moves:
            // put(1f, 2f) fills bytes 0 to 7 and leaves any later bytes as they were. A value past
            // the end throws IndexOutOfBoundsException after the earlier values are written.
            values.forEachIndexed { index, value -> buffer.putFloat(index * 4, value) }
            // Bumped once per put, not once per value.
            markUniformsDirty()
        }
    }

    // GL primitive mode -> list topology; GraphiteDraw turns loops, strips, fans and quads into index lists.
    private val TOPOLOGIES = intArrayOf(0, 1, 1, 1, 3, 3, 3, 3)

    /**
     * Public fields, so Java mixins can write these directly without going through the setters
     * below.
     */
    @JvmField var depthTest = false
    @JvmField var depthMask = true
    @JvmField var lightingEnabled = false
    @JvmField var colorMask = 0xF
    var depthCompare = GL11.GL_LESS
        private set
    var cull = false
        private set
    var logicOp = false
        private set
    var logicOpCode = GL11.GL_COPY
        private set
    /**
     * Starts at 3, the value TOPOLOGIES gives for triangle modes.
     */
    var topology = 3
    var alphaCutout = 0f
        private set
    var lightmapEnabled = false
        set(value) {
            field = value
            markUniformsDirty()
        }
    var polygonOffsetEnabled = false
        private set
    var polygonOffsetFactor = 0f
        private set
    var polygonOffsetUnits = 0f
        private set
    /**
     * Only grows; a reader holding an older value knows some uniform input has changed since then,
     * but not which one.
     */
    var uniformStateVersion = 0L
        private set

    /**
     * Held until clear reads it, so setClearColor on its own draws nothing.
     */
    private val clearColor = FloatArray(4)
    private var clearDepthValue = 1f
    private val projection = Matrix4f()
    private val modelView = Matrix4f()
    private val mvp = Matrix4f()

    val MVP = Uniform(64)
    val shaderColor = Uniform(16).apply { put(1f, 1f, 1f, 1f) }
    val shaderFogColor = Uniform(16)
    /**
     * A plain buffer, not a Uniform, so writes to it do not bump uniformStateVersion.
     */
    val modelOffset: ByteBuffer = MemoryUtil.memCalloc(12)
    val lightmapCoords = Uniform(8)
    val screenSize = Uniform(8)
    @JvmField val lightDirection0 = Uniform(16)
    @JvmField val lightDirection1 = Uniform(16)
    /**
     * Starts as the identity matrix, because a new Matrix4f is identity, written column-major from
     * byte 0.
     */
    val textureMatrix = Uniform(64).apply { Matrix4f().get(0, buffer) }
    val overlayColor = Uniform(16)

    @JvmStatic
    fun clear(mask: Int) {
        // screenSize is refreshed from the swapchain extent on every clear, so after a resize it
        // follows at the next clear; a 960x600 extent puts (960f, 600f).
        screenSize.put(GraphiteVK.swapchain.extent.width.toFloat(), GraphiteVK.swapchain.extent.height.toFloat())
        // Each attachment is cleared only when its bit is in mask: COLOR|DEPTH clears both with
        // the stored values, and a mask of 0 passes two falses.
        Frame.clearAttachments(
            mask and GL11.GL_COLOR_BUFFER_BIT != 0, clearColor[0], clearColor[1], clearColor[2], clearColor[3],
            mask and GL11.GL_DEPTH_BUFFER_BIT != 0, clearDepthValue,
        )
    }

    @JvmStatic
    fun setClearColor(r: Float, g: Float, b: Float, a: Float) {
        clearColor[0] = r
        clearColor[1] = g
        clearColor[2] = b
        clearColor[3] = a
    }

    @JvmStatic
    fun clearDepth(depth: Double) {
        clearDepthValue = depth.toFloat()
    }

    @JvmStatic
    fun enableDepthTest() {
        depthTest = true
    }

    @JvmStatic
    fun disableDepthTest() {
        depthTest = false
    }

    @JvmStatic
    fun depthFunc(func: Int) {
        depthCompare = func
    }

    @JvmStatic
    fun depthMask(flag: Boolean) {
        depthMask = flag
    }

    @JvmStatic
    fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {
        // Packs r, g, b, a into bits 0 to 3: (true, false, true, true) gives 1|4|8 = 13, and all
        // true gives 0xF, the default.
        colorMask = (if (r) 1 else 0) or (if (g) 2 else 0) or (if (b) 4 else 0) or (if (a) 8 else 0)
    }

    fun getColorMask(): Int = colorMask

    @JvmStatic
    fun enableBlend() {
        // Does not bump uniformStateVersion; the blend state lives only in
        // PipelineState.blendInfo.
        PipelineState.blendInfo.enabled = true
    }

    @JvmStatic
    fun disableBlend() {
        PipelineState.blendInfo.enabled = false
    }

    @JvmStatic
    fun blendFunc(src: Int, dst: Int) {
        // Uses the same factors for color and alpha.
        blendFuncSeparate(src, dst, src, dst)
    }

    @JvmStatic
    fun blendFuncSeparate(srcRgb: Int, dstRgb: Int, srcAlpha: Int, dstAlpha: Int) {
        PipelineState.blendInfo.srcRgbFactor = srcRgb
        PipelineState.blendInfo.dstRgbFactor = dstRgb
        PipelineState.blendInfo.srcAlphaFactor = srcAlpha
        PipelineState.blendInfo.dstAlphaFactor = dstAlpha
    }

    @JvmStatic
    fun enableCull() {
        cull = true
    }

    @JvmStatic
    fun disableCull() {
        cull = false
    }

    @JvmStatic
    fun enableColorLogicOp() {
        logicOp = true
    }

    @JvmStatic
    fun disableColorLogicOp() {
        logicOp = false
    }

    @JvmStatic
    fun logicOp(op: Int) {
        logicOpCode = op
    }

    @JvmStatic
    fun enablePolygonOffset() {
        polygonOffsetEnabled = true
    }

    @JvmStatic
    fun disablePolygonOffset() {
        polygonOffsetEnabled = false
    }

    @JvmStatic
    fun polygonOffset(factor: Float, units: Float) {
        polygonOffsetFactor = factor
        polygonOffsetUnits = units
    }

    @JvmStatic
    fun setShaderColor(r: Float, g: Float, b: Float, a: Float) = shaderColor.put(r, g, b, a)

    @JvmStatic
    fun setLightingEnabled(enabled: Boolean) {
        lightingEnabled = enabled
        // lightingEnabled is also a public field, and writing it directly skips this bump.
        markUniformsDirty()
    }

    @JvmStatic
    fun setLightmapCoords(s: Float, t: Float) = lightmapCoords.put(s, t)

    @JvmStatic
    fun setOverlayColor(r: Float, g: Float, b: Float, a: Float) = overlayColor.put(r, g, b, a)

    @JvmStatic
    fun markUniformsDirty() {
        uniformStateVersion++
    }

    @JvmStatic
    fun maxSupportedTextureSize(): Int = MemoryStack.stackPush().use { stack ->
        val properties = VkPhysicalDeviceProperties.malloc(stack)
        // Queries the device on every call rather than caching the value; the stack-allocated
        // struct is released when use ends.
        VK10.vkGetPhysicalDeviceProperties(RawHandles.vkPhysicalDevice(GraphiteVK.physicalDevice), properties)
        properties.limits().maxImageDimension2D()
    }

    fun setAlphaCutout(value: Float) {
        alphaCutout = value
        markUniformsDirty()
    }

    fun setTextureMatrix(matrix: Matrix4f) {
        // Column-major from byte 0, overwriting all 64 bytes.
        matrix.get(0, textureMatrix.buffer)
        markUniformsDirty()
    }

    fun applyProjectionMatrix(matrix: Matrix4f) {
        // Copies the values; MVP is not recomputed until calculateMVP runs.
        projection.set(matrix)
    }

    fun applyModelViewMatrix(matrix: Matrix4f) {
        modelView.set(matrix)
    }

    fun calculateMVP() {
        // projection times modelView, so model-view applies to vertices first; mvp is scratch
        // space reused on each call, and the result is copied into MVP's bytes.
        projection.mul(modelView, mvp).get(0, MVP.buffer)
        markUniformsDirty()
    }

    fun applyMVP(modelView: Matrix4f, projection: Matrix4f) {
        applyModelViewMatrix(modelView)
        applyProjectionMatrix(projection)
        calculateMVP()
    }

    fun setPrimitiveTopologyGL(mode: Int) {
        // GL_POINTS 0 maps to 0, modes 1 to 3 (lines, loop, strip) map to 1, and modes 4 to 7
        // (triangles through GL_QUADS) map to 3; a mode above 7 throws
        // ArrayIndexOutOfBoundsException.
        topology = TOPOLOGIES[mode]
    }
}
