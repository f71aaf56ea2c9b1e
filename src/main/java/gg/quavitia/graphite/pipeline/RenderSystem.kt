/*
 * Keeps fixed-function matrix, alpha-test and fog state in memory. Model-view, projection and
 * per-texture-unit matrix stacks are held as JOML matrices, and the texture stack is picked by the
 * unit GLTextureBridge reports as active. Transform calls change only the top of the stack that
 * the current matrix mode selects, then set a dirty flag. flushMatrices later hands the texture,
 * projection and model-view tops to RenderState and has it recompute the MVP, so changes reach
 * RenderState only through that call. Alpha and fog setters forward to RenderState straight away.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import java.nio.FloatBuffer
import java.util.ArrayDeque
import java.util.HashMap
import net.minecraft.unmapped.C_37925375
import org.joml.Matrix4f
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

object RenderSystem {
    const val PROJECTION: Int = GL11.GL_PROJECTION
    const val MODELVIEW: Int = GL11.GL_MODELVIEW
    const val TEXTURE: Int = GL11.GL_TEXTURE

    private val MODELVIEW_STACK = ArrayDeque<Matrix4f>()
    private val PROJECTION_STACK = ArrayDeque<Matrix4f>()
    /**
     * Holds one stack per texture unit, created on first lookup with an identity matrix, so no
     * unit's stack starts empty.
     */
    private val TEXTURE_STACKS: MutableMap<Int, ArrayDeque<Matrix4f>> = HashMap()

    /**
     * These direct 16-float buffers are reused by the write*Buffer methods, so each call
     * overwrites what an earlier call returned.
     */
    private val PROJECTION_BUFFER: FloatBuffer = BufferUtils.createFloatBuffer(16)
    private val MODELVIEW_BUFFER: FloatBuffer = BufferUtils.createFloatBuffer(16)
    private val TEXTURE_BUFFER: FloatBuffer = BufferUtils.createFloatBuffer(16)

    /**
     * currentStack sends any value other than PROJECTION or TEXTURE to the model-view stack.
     */
    private var currentMatrixMode = MODELVIEW
    private var alphaTestEnabled = false
    private var alphaFuncMode = GL11.GL_ALWAYS
    private var alphaRef = 0f
    /**
     * Starts true so the first flushMatrices call uploads the identity matrices.
     */
    private var matricesDirty = true

    private var fogStart = 0f
    private var fogEnd = 0f
    private var fogDensity = 0f
    private var fogEnabled = false

    private val TEXTURE_STATES: MutableMap<Int, Boolean> = HashMap()

    // Seeds the model-view, projection and unit 0 texture stacks with identity matrices.
    init {
        MODELVIEW_STACK.push(Matrix4f().identity())
        PROJECTION_STACK.push(Matrix4f().identity())
        textureStackForUnit(0)
    }

    @JvmStatic fun matrixMode(mode: Int) {
        currentMatrixMode = mode
    }

    fun matrixMode(): Int = currentMatrixMode

    @JvmStatic fun loadIdentity() {
        currentMutable().identity()
        syncMatrices()
    }

    /**
     * Pushes a copy of the top rather than the same object, so edits to the new top leave the
     * saved matrix unchanged for popMatrix.
     */
    @JvmStatic fun pushMatrix() {
        val stack = currentStack()
        stack.push(Matrix4f(current()))

        syncMatrices()
    }

    /**
     * Uses the active unit's texture stack whatever the current matrix mode is.
     */
    fun pushTextureMatrix() {
        val stack = textureStackForUnit(GLTextureBridge.activeTexture)
        stack.push(Matrix4f(stack.peek()))

        syncMatrices()
    }

    fun popTextureMatrix() {
        val stack = textureStackForUnit(GLTextureBridge.activeTexture)
        // The bottom matrix is never popped, so peek always has a matrix to return, and surplus
        // pops are ignored.
        if (stack.size > 1) stack.pop()

        syncMatrices()
    }

    @JvmStatic fun popMatrix() {
        val stack = currentStack()
        if (stack.size > 1) stack.pop()

        syncMatrices()
    }

    @JvmStatic fun ortho(left: Double, right: Double, bottom: Double, top: Double, zNear: Double, zFar: Double) {
        // setOrtho replaces the top matrix instead of multiplying into it; the final true selects
        // the OpenGL depth range of -1 to 1.
        currentMutable().setOrtho(left.toFloat(), right.toFloat(), bottom.toFloat(), top.toFloat(), zNear.toFloat(), zFar.toFloat(), true)

        syncMatrices()
    }

    fun perspective(fovYDegrees: Double, aspect: Double, zNear: Double, zFar: Double) {
        // Converts degrees to radians first, and like ortho it overwrites the top matrix.
        currentMutable().setPerspective(Math.toRadians(fovYDegrees).toFloat(), aspect.toFloat(), zNear.toFloat(), zFar.toFloat(), true)

        syncMatrices()
    }

    @JvmStatic fun rotate(angleDegrees: Float, x: Float, y: Float, z: Float) {
        // JOML rotate post-multiplies, so the rotation applies to vertices before transforms
        // already on the matrix; 90 degrees becomes about 1.5708 radians.
        currentMutable().rotate(Math.toRadians(angleDegrees.toDouble()).toFloat(), x, y, z)

        syncMatrices()
    }

    @JvmStatic fun scale(x: Float, y: Float, z: Float) {
        currentMutable().scale(x, y, z)

        syncMatrices()
    }

    @JvmStatic fun scale(x: Double, y: Double, z: Double) {
        scale(x.toFloat(), y.toFloat(), z.toFloat())
    }

    @JvmStatic fun translate(x: Float, y: Float, z: Float) {
        currentMutable().translate(x, y, z)

        syncMatrices()
    }

    @JvmStatic fun translate(x: Double, y: Double, z: Double) {
        translate(x.toFloat(), y.toFloat(), z.toFloat())
    }

    @JvmStatic fun multiply(matrix: FloatBuffer) {
        val copy = Matrix4f()
        // Reads 16 floats from the buffer in column-major order.
        copy.set(matrix)

        // Post-multiplies: top = top * matrix.
        currentMutable().mul(copy)

        syncMatrices()
    }

    private fun syncMatrices() {
        matricesDirty = true
    }

    @JvmStatic fun flushMatrices() {
        if (!matricesDirty) {
            return
        }
        matricesDirty = false

        // The three matrices are handed over before calculateMVP so the product is built from the
        // new values.
        RenderState.setTextureMatrix(texture())
        RenderState.applyProjectionMatrix(projection())
        RenderState.applyModelViewMatrix(modelView())
        RenderState.calculateMVP()
    }

    @JvmStatic fun enableTexture() {
        TEXTURE_STATES[GLTextureBridge.activeTexture] = true
    }

    @JvmStatic fun disableTexture() {
        TEXTURE_STATES[GLTextureBridge.activeTexture] = false
    }

    /**
     * A unit that was never enabled or disabled counts as enabled.
     */
    fun isTextureEnabled(): Boolean = TEXTURE_STATES.getOrDefault(GLTextureBridge.activeTexture, true)

    fun isTextureEnabled(unit: Int): Boolean = TEXTURE_STATES.getOrDefault(unit, true)

    fun writeCurrent(out: FloatBuffer) {
        current().get(out)
    }

    @JvmStatic fun writeModelView(out: FloatBuffer) {
        MODELVIEW_STACK.peek().get(out)
    }

    @JvmStatic fun writeProjection(out: FloatBuffer) {
        PROJECTION_STACK.peek().get(out)
    }

    @JvmStatic fun writeTexture(out: FloatBuffer) {
        texture().get(out)
    }

    fun clearColor() {
        C_37925375.m_46595713()
    }

    fun writeProjectionBuffer(): FloatBuffer {
        // clear then flip leave position 0 and limit 16, so a reader starts at the first float.
        PROJECTION_BUFFER.clear()
        projection().get(PROJECTION_BUFFER)
        PROJECTION_BUFFER.flip()
        return PROJECTION_BUFFER
    }

    fun writeModelViewBuffer(): FloatBuffer {
        MODELVIEW_BUFFER.clear()
        modelView().get(MODELVIEW_BUFFER)
        MODELVIEW_BUFFER.flip()
        return MODELVIEW_BUFFER
    }

    fun writeTextureBuffer(): FloatBuffer {
        TEXTURE_BUFFER.clear()
        texture().get(TEXTURE_BUFFER)
        TEXTURE_BUFFER.flip()
        return TEXTURE_BUFFER
    }

    @JvmStatic fun enableAlphaTest() {
        alphaTestEnabled = true
        // With GL_ALWAYS every fragment passes, so a cutout of 0 stands for no discard; otherwise
        // the stored reference is sent. Only the reference reaches RenderState, not the comparison
        // function.
        RenderState.setAlphaCutout(if (alphaFuncMode != GL11.GL_ALWAYS) alphaRef else 0f)
    }

    @JvmStatic fun disableAlphaTest() {
        alphaTestEnabled = false
        RenderState.setAlphaCutout(0f)
    }

    @JvmStatic fun alphaFunc(func: Int, ref: Float) {
        alphaFuncMode = func
        alphaRef = ref

        // func and ref are stored even while the test is off. For example, alphaFunc(GL_GREATER,
        // 0.1) while disabled sends 0, and a later enableAlphaTest sends 0.1.
        if (alphaTestEnabled && func != GL11.GL_ALWAYS) {
            RenderState.setAlphaCutout(ref)
        } else {
            RenderState.setAlphaCutout(0f)
        }
    }

    @JvmStatic fun isAlphaTestEnabled(): Boolean = alphaTestEnabled

    @JvmStatic fun getAlphaFunc(): Int = alphaFuncMode
    @JvmStatic fun getAlphaRef(): Float = alphaRef

    fun current(): Matrix4f = currentStack().peek()

    @JvmStatic fun modelView(): Matrix4f = MODELVIEW_STACK.peek()

    @JvmStatic fun projection(): Matrix4f = PROJECTION_STACK.peek()

    /**
     * Reads the active unit's stack, creating it on demand.
     */
    fun texture(): Matrix4f = textureStackForUnit(GLTextureBridge.activeTexture).peek()

    private fun currentStack(): ArrayDeque<Matrix4f> = when (currentMatrixMode) {
        PROJECTION -> PROJECTION_STACK
        TEXTURE -> textureStackForUnit(GLTextureBridge.activeTexture)
        else -> MODELVIEW_STACK
    }

    private fun textureStackForUnit(unit: Int): ArrayDeque<Matrix4f> = TEXTURE_STACKS.computeIfAbsent(unit) {
            ArrayDeque<Matrix4f>().apply { push(Matrix4f().identity()) } }

    private fun currentMutable(): Matrix4f = currentStack().peek()

    @JvmStatic fun setFogDensity(value: Float) {
        // Returns early on an unchanged value, so RenderState uniforms are marked dirty only on a
        // real change; the other fog setters below do the same.
        if (fogDensity == value) return
        fogDensity = value
        RenderState.markUniformsDirty()
    }

    @JvmStatic fun setFogEnd(value: Float) {
        if (fogEnd == value) return
        fogEnd = value
        RenderState.markUniformsDirty()
    }

    @JvmStatic fun setFogStart(value: Float) {
        if (fogStart == value) return
        fogStart = value
        RenderState.markUniformsDirty()
    }

    @JvmStatic fun enableFog() {
        // Repeated enables or disables return early, so markUniformsDirty runs only when the flag
        // flips.
        if (fogEnabled) return
        fogEnabled = true
        RenderState.markUniformsDirty()
    }

    @JvmStatic fun disableFog() {
        if (!fogEnabled) return
        fogEnabled = false
        RenderState.markUniformsDirty()
    }

    fun isFogEnabled(): Boolean = fogEnabled

    fun getFogStart(): Float = fogStart
    fun getFogDensity(): Float = fogDensity
    fun getFogEnd(): Float = fogEnd

    /**
     * Read from GLTextureBridge on each call rather than tracked here.
     */
    fun getActiveTextureUnit(): Int = GLTextureBridge.activeTexture
}
