/*
 * Records immediate-mode draws into the current frame's command recorder, turning OpenGL primitive
 * modes into plain or indexed Vulkan draws. Vertex bytes are appended to an arena chosen by
 * swapchain image index, or come from an existing GPU buffer, and drawUploaded then binds the
 * pipeline, the vertex buffer and, for loop, strip, fan and quad modes, a cached index buffer.
 * bindPipeline skips redundant work by remembering the last pipeline, descriptor key, sampler
 * state and pushed uniform version, and forgets all of it when the rendering generation changes.
 * beginFrame clears that memory and resets the current arena, so it belongs before the frame's
 * draws. Texture descriptor sets are cached by pipeline plus image view and sampler handles, and
 * are allocated from a growing list of pools.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.buffers.ImmediateBufferArena
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.pipeline.RuntimeSamplerBinding
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.qol.localCommandRecorder
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.vertex.GraphiteVertexFormat
import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.command.bindDescriptorSets
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorPoolSize
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.descriptor.ImageDescriptorInfo
import net.prismclient.vulkan.api.pipeline.bindGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.pushConstants
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.flags.BufferUsage
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

object GraphiteDraw {
    /**
     * Starting capacity handed to every new immediate vertex arena.
     */
    private const val INITIAL_VERTEX_BYTES = 4_000_000L
    /**
     * Matches the layout fillPushConstants writes: 64 + 16 + 16 + 16 + 16 + 16 + 16 + 16 + 64 + 16
     * = 256 bytes.
     */
    private const val PUSH_CONSTANT_BYTES = 256
    /**
     * Capacity of each descriptor pool created once every existing pool fails to allocate.
     */
    private const val DESCRIPTOR_SETS_PER_POOL = 1024
    private const val COMBINED_IMAGE_SAMPLERS_PER_POOL = 8192

    // OpenGL primitive modes
    private const val GL_POINTS = 0
    private const val GL_LINES = 1
    private const val GL_LINE_LOOP = 2
    private const val GL_LINE_STRIP = 3
    private const val GL_TRIANGLES = 4
    private const val GL_TRIANGLE_STRIP = 5
    private const val GL_TRIANGLE_FAN = 6
    private const val GL_QUADS = 7

    /**
     * Looks up the pipeline by shaderKey and vertex format, then copies vertexFormat.m_87337626()
     * * vertexCount bytes from vertexData into this image's arena. Nothing is recorded, and the
     * topology is left untouched, when the frame is not recording or vertexCount is zero or
     * negative.
     */
    @JvmStatic
    fun draw(vertexData: ByteBuffer, mode: Int, vertexFormat: C_26773790, vertexCount: Int, shaderKey: String) {
        if (!Frame.isRecording || vertexCount <= 0) return
        RenderState.setPrimitiveTopologyGL(mode)

        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, vertexFormat)
        val vertexBytes = vertexFormat.m_87337626() * vertexCount
        // The returned offset is where these bytes landed in the arena's buffer, and it becomes
        // the vertex buffer bind offset.
        val allocation = currentImmediateVertices().append(vertexData, vertexBytes)
        drawUploaded(allocation.buffer, allocation.offset, mode, vertexCount, pipeline)
    }

    /**
     * Same as draw, except the caller supplies the pipeline, so no lookup by shader key happens.
     */
    fun drawWithPipeline(
        vertexData: ByteBuffer,
        mode: Int,
        vertexFormat: C_26773790,
        vertexCount: Int,
        pipeline: RuntimeGraphicsPipeline,
    ) {
        if (!Frame.isRecording || vertexCount <= 0) return
        RenderState.setPrimitiveTopologyGL(mode)

        val vertexBytes = vertexFormat.m_87337626() * vertexCount
        val allocation = currentImmediateVertices().append(vertexData, vertexBytes)
        drawUploaded(allocation.buffer, allocation.offset, mode, vertexCount, pipeline)
    }

    /**
     * Draws straight from an existing GPU buffer without copying, always reading from byte offset
     * 0.
     */
    fun drawGpuBuffer(
        vertexBuffer: GraphiteGpuBuffer,
        mode: Int,
        vertexCount: Int,
        pipeline: RuntimeGraphicsPipeline,
    ) {
        if (!Frame.isRecording || vertexCount <= 0) return
        RenderState.setPrimitiveTopologyGL(mode)
        drawUploaded(vertexBuffer, 0L, mode, vertexCount, pipeline)
    }

    /**
     * One arena per swapchain image index, grown lazily by ensureImmediateVertexBuffers.
     */
    private val immediateVertices = mutableListOf<ImmediateBufferArena>()
    /**
     * Off-heap, zero-filled and reused for every fill; only fillPushConstants writes to it.
     */
    private val pushConstants: ByteBuffer = MemoryUtil.memCalloc(PUSH_CONSTANT_BYTES)
    private val descriptorPools = mutableListOf<DescriptorPool>()
    private val descriptorSets = ConcurrentHashMap<DescriptorCacheKey, List<DescriptorSet>>()
    private val indexBuffers = ConcurrentHashMap<ModeIndexKey, CachedIndexBuffer>()
    /**
     * Uniform version whose values currently sit in pushConstants, separate from
     * pushedUniformStateVersion, which tracks what was actually recorded.
     */
    private var lastUniformStateVersion = Long.MIN_VALUE
    /**
     * These fields mirror what has been recorded in the current rendering generation; null and
     * Long.MIN_VALUE mean nothing is known to be bound.
     */
    private var boundPipeline: RuntimeGraphicsPipeline? = null
    private var boundDescriptorKey: DescriptorCacheKey? = null
    private var boundRenderingGeneration = Long.MIN_VALUE
    private var boundSamplerState: BoundSamplerState? = null
    private var pushedUniformStateVersion = Long.MIN_VALUE
    private var pushedPipeline: RuntimeGraphicsPipeline? = null

    /**
     * Only the arena for the current image index is reset; the other images' arenas keep their
     * contents.
     */
    fun beginFrame() {
        currentImmediateVertices().reset()
        lastUniformStateVersion = Long.MIN_VALUE
        boundPipeline = null
        boundDescriptorKey = null
        boundRenderingGeneration = Long.MIN_VALUE
        boundSamplerState = null
        pushedUniformStateVersion = Long.MIN_VALUE
        pushedPipeline = null
    }

    /**
     * Records a three-vertex draw with no vertex buffer bound, using the pipeline built for
     * GraphiteVertexFormat.NONE.
     */
    fun drawFullscreenTriangle(shaderKey: String) {
        if (!Frame.isRecording) return
        RenderState.setPrimitiveTopologyGL(GL_TRIANGLES)
        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, GraphiteVertexFormat.NONE)
        bindPipeline(pipeline)
        localCommandRecorder.draw(3)
    }

    /**
     * List modes (points, lines, triangles) and too-short loops, strips and fans draw non-indexed;
     * the other modes bind a shared index buffer at offset 0.
     */
    private fun drawUploaded(
        vertexBuffer: GraphiteGpuBuffer,
        vertexOffset: Long,
        mode: Int,
        vertexCount: Int,
        pipeline: RuntimeGraphicsPipeline,
    ) {
        bindPipeline(pipeline)
        localCommandRecorder.bindVertexBuffer(0, vertexBuffer.handle, vertexOffset)

        val indices = indicesFor(mode, vertexCount)
        if (indices == null) {
            localCommandRecorder.draw(vertexCount)
        } else {
            localCommandRecorder.bindIndexBuffer(indices.buffer.handle, 0L, indices.indexType)
            // indicesFor only returns non-null when this count is positive, so the 0 fallback is
            // not reached here.
            localCommandRecorder.drawIndexed(indexCountFor(mode, vertexCount) ?: 0)
        }
    }

    /**
     * Makes sure rendering is active, then binds the pipeline, descriptors and push constants,
     * each only when it differs from what was last recorded.
     */
    private fun bindPipeline(pipeline: RuntimeGraphicsPipeline) {
        Frame.ensureRendering()
        val renderingGeneration = Frame.currentRenderingGeneration
        // A new rendering generation drops every cached binding, so nothing recorded under an
        // earlier generation is assumed to still be bound.
        if (boundRenderingGeneration != renderingGeneration) {
            boundRenderingGeneration = renderingGeneration
            boundPipeline = null
            boundDescriptorKey = null
            boundSamplerState = null
            pushedPipeline = null
            pushedUniformStateVersion = Long.MIN_VALUE
        }
        // Viewport, scissor and the zero depth bias below are applied on every call, even when the
        // pipeline is already bound.
        Frame.applyViewportAndScissor()
        // Clearing boundDescriptorKey after a pipeline switch forces the descriptor sets to be
        // rebound for the new pipeline.
        if (boundPipeline !== pipeline) {
            localCommandRecorder.bindGraphicsPipeline(pipeline.pipeline)
            boundPipeline = pipeline
            boundDescriptorKey = null
            boundSamplerState = null
        }
        // Returns null for pipelines without samplers, and then no descriptor sets are bound.
        textureDescriptorBinding(pipeline)?.let { descriptorBinding ->
            if (descriptorBinding.key != boundDescriptorKey) {
                bindDescriptorSets(pipeline, descriptorBinding.sets)
                boundDescriptorKey = descriptorBinding.key
                boundSamplerState = descriptorBinding.state
            }
        }
        Frame.setDepthBias(0.0f, 0.0f)

        // Only the first push constant range is filled; a layout without ranges skips push
        // constants entirely.
        val pushRange = pipeline.layout.config.pushConstantRanges.firstOrNull()
        if (pushRange == null) return

        val uniformVersion = RenderState.uniformStateVersion
        // Pushes again when the pipeline changed or the uniform version moved, but refills the
        // bytes only when the version differs from the last fill.
        if (pushedPipeline !== pipeline || pushedUniformStateVersion != uniformVersion) {
            ensurePushConstants(uniformVersion)
            // The range is clamped into the 256-byte buffer: offset 128 with size 256 pushes 128
            // bytes, and an offset of 256 or more leaves size <= 0, so nothing is pushed.
            val offset = pushRange.offset.coerceAtLeast(0)
            val size = pushRange.size.coerceAtMost(PUSH_CONSTANT_BYTES - offset)
            if (size > 0) {
                // A duplicate shares the bytes but has its own position and limit, so the shared
                // buffer's position and limit are left as they were.
                val data = pushConstants.duplicate()
                data.position(offset)
                data.limit(offset + size)
                localCommandRecorder.pushConstants(
                    pipeline.layout,
                    pushRange.stageFlags,
                    offset,
                    data.slice(),
                )
            }
            pushedPipeline = pipeline
            pushedUniformStateVersion = uniformVersion
        }
    }

    private fun ensurePushConstants(uniformVersion: Long) {
        if (uniformVersion == lastUniformStateVersion) return
        fillPushConstants()
        lastUniformStateVersion = uniformVersion
    }

    /**
     * Byte layout: MVP 0–63, color 64–79, fog color 80–95, model offset and alpha cutout 96–111,
     * fog start/end/flags/density 112–127, lightmap coords and screen size 128–143, the two light
     * directions with padding 144–175, texture matrix 176–239, overlay color 240–255.
     */
    private fun fillPushConstants() {
        // clear rewinds to position 0, so the puts below write from the start, and each copy must
        // add exactly the byte count it is given for later fields to land at their offsets.
        pushConstants.clear()

        copy(RenderState.MVP.buffer, 64)
        copy(RenderState.shaderColor.buffer, 16)
        copy(RenderState.shaderFogColor.buffer, 16)

        pushConstants.putFloat(RenderState.modelOffset.getFloat(0))
        pushConstants.putFloat(RenderState.modelOffset.getFloat(4))
        pushConstants.putFloat(RenderState.modelOffset.getFloat(8))
        pushConstants.putFloat(RenderState.alphaCutout)

        val fogStart: Float
        val fogEnd: Float
        val fogDensity: Float
        // With fog disabled, start, end and density are all written as 0.
        if (RenderSystem.isFogEnabled()) {
            fogStart = RenderSystem.getFogStart()
            fogEnd = RenderSystem.getFogEnd()
            fogDensity = RenderSystem.getFogDensity()
        } else {
            fogStart = 0.0f
            fogEnd = 0.0f
            fogDensity = 0.0f
        }
        // Bit 0 is lighting and bit 1 is lightmap; with both enabled, flags is 3.
        val flags = (if (RenderState.lightingEnabled) 1 else 0) or
                (if (RenderState.lightmapEnabled) 2 else 0)
        pushConstants.putFloat(fogStart)
        pushConstants.putFloat(fogEnd)
        // The flag bits are passed as the raw bits of a float slot.
        pushConstants.putFloat(Float.fromBits(flags))
        pushConstants.putFloat(fogDensity)

        pushConstants.putFloat(RenderState.lightmapCoords.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightmapCoords.buffer.getFloat(4))
        val screenSize = RenderState.screenSize.buffer
        pushConstants.putFloat(screenSize.getFloat(0))
        pushConstants.putFloat(screenSize.getFloat(4))

        pushConstants.putFloat(RenderState.lightDirection0.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightDirection0.buffer.getFloat(4))
        pushConstants.putFloat(RenderState.lightDirection0.buffer.getFloat(8))
        // Pads the three-float direction to a 16-byte slot.
        pushConstants.putFloat(0.0f)

        pushConstants.putFloat(RenderState.lightDirection1.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightDirection1.buffer.getFloat(4))
        pushConstants.putFloat(RenderState.lightDirection1.buffer.getFloat(8))
        pushConstants.putFloat(0.0f)

        copy(RenderState.textureMatrix.buffer, 64)
        copy(RenderState.overlayColor.buffer, 16)
        // After flip, the buffer's limit is the number of bytes written, which is 256 when every
        // source supplies its full size.
        pushConstants.flip()
    }

    /**
     * Returns the descriptor sets for the textures currently bound to this pipeline's sampler
     * units, reusing the last result when nothing has changed.
     */
    private fun textureDescriptorBinding(pipeline: RuntimeGraphicsPipeline): DescriptorBindingResult? {
        val samplerBindings = pipeline.samplerBindings
        if (samplerBindings.isEmpty()) return null

        // Fast path: same pipeline, equal bindings and the very same texture objects reuse the
        // previous key and sets without building a new key.
        boundSamplerState?.let { state ->
            if (state.pipeline === pipeline && state.matchesCurrentBindings(samplerBindings)) {
                return DescriptorBindingResult(state.key, state.sets, state)
            }
        }

        val entries = ArrayList<TextureDescriptorEntry>(samplerBindings.size)
        val identities = ArrayList<TextureDescriptorIdentity>(samplerBindings.size)
        val textures = arrayOfNulls<GraphiteImage>(samplerBindings.size)
        samplerBindings.forEachIndexed { index, binding ->
            val texture = Textures.getBoundTexture(binding.textureUnit) ?: Textures.whiteTexture
            texture.readOnlyLayout()
            entries += TextureDescriptorEntry(binding, texture)
            identities += TextureDescriptorIdentity(texture.imageView, texture.sampler)
            textures[index] = texture
        }
        val key = DescriptorCacheKey(pipeline, identities)
        // Sets are allocated and written only the first time a pipeline and handle combination is
        // seen; later matches share the cached list.
        val sets = descriptorSets.computeIfAbsent(key) { allocateAndWriteDescriptors(pipeline, entries) }
        return DescriptorBindingResult(key, sets, BoundSamplerState(pipeline, key, sets, samplerBindings, textures))
    }

    /**
     * Snapshot of the last descriptor binding; textures are compared by reference to detect any
     * change on a unit.
     */
    private class BoundSamplerState(
        val pipeline: RuntimeGraphicsPipeline,
        val key: DescriptorCacheKey,
        val sets: List<DescriptorSet>,
        val samplerBindings: List<RuntimeSamplerBinding>,
        val textures: Array<GraphiteImage?>,
    ) {
        /**
         * Re-reads each unit's bound texture (with the white fallback) and fails on a size
         * mismatch, an unequal binding or a different texture instance.
         */
        fun matchesCurrentBindings(bindings: List<RuntimeSamplerBinding>): Boolean {
            if (bindings.size != samplerBindings.size) return false
            for (index in bindings.indices) {
                val binding = bindings[index]
                val texture = Textures.getBoundTexture(binding.textureUnit) ?: Textures.whiteTexture
                if (binding != samplerBindings[index] || texture !== textures[index]) return false
            }
            return true
        }
    }

    /**
     * Allocates one set per pipeline set layout and writes one combined image sampler per entry;
     * descriptorSetIndex picks the set in setLayouts order.
     */
    private fun allocateAndWriteDescriptors(
        pipeline: RuntimeGraphicsPipeline,
        entries: List<TextureDescriptorEntry>,
    ): List<DescriptorSet> {
        val sets = allocateDescriptorSets(pipeline)
        val writes = entries.map { entry ->
            val descriptorSet = sets[entry.binding.descriptorSetIndex]
            DescriptorSetWrite.ImageWrite(
                descriptorSet,
                entry.binding.binding,
                DescriptorType.CombinedImageSampler,
                listOf(
                    ImageDescriptorInfo(
                        entry.texture.descriptorImageView(),
                        ImageLayout.ShaderReadOnlyOptimal,
                        entry.texture.descriptorSampler(),
                    )
                ),
            )
        }
        // All image writes go to the device in a single update call.
        device.updateDescriptorSets(writes)
        return sets
    }

    /**
     * Binds runs of consecutive set numbers with one call each; for descriptorSetNumbers [0, 1,
     * 3], sets 0 and 1 go in one call starting at 0 and set 3 in a second call starting at 3.
     */
    private fun bindDescriptorSets(pipeline: RuntimeGraphicsPipeline, sets: List<DescriptorSet>) {
        var index = 0
        while (index < sets.size) {
            val firstSet = pipeline.descriptorSetNumbers[index]
            var end = index + 1
            while (end < sets.size &&
                pipeline.descriptorSetNumbers[end] == pipeline.descriptorSetNumbers[end - 1] + 1
            ) {
                end++
            }
            localCommandRecorder.bindDescriptorSets(pipeline.layout, sets.subList(index, end), firstSet)
            index = end
        }
    }

    /**
     * Existing pools are tried in creation order, and a VulkanResultException moves on to the
     * next; a fresh pool is appended only when all of them fail, and a failure there propagates.
     */
    private fun allocateDescriptorSets(pipeline: RuntimeGraphicsPipeline): List<DescriptorSet> {
        val allocations = pipeline.setLayouts.map { layout -> DescriptorSetAllocation(layout) }
        for (pool in descriptorPools) {
            try {
                return device.allocateDescriptorSets(pool, *allocations.toTypedArray())
            } catch (_: VulkanResultException) {
                // Try the next pool.
            }
        }

        val pool = createDescriptorPool()
        descriptorPools += pool
        return device.allocateDescriptorSets(pool, *allocations.toTypedArray())
    }

    private fun createDescriptorPool(): DescriptorPool =
        device.createDescriptorPool(
            DescriptorPoolConfig(
                DESCRIPTOR_SETS_PER_POOL,
                listOf(
                    DescriptorPoolSize(
                        DescriptorType.CombinedImageSampler,
                        COMBINED_IMAGE_SAMPLERS_PER_POOL,
                    )
                ),
            )
        )

    /**
     * Appends the view built from source and byteCount to pushConstants, advancing its position.
     */
    private fun copy(source: ByteBuffer, byteCount: Int) {
        val view = GraphiteGpuBuffer.view(source, byteCount)
        pushConstants.put(view)
    }

    /**
     * A null image index falls back to arena 0.
     */
    private fun currentImmediateVertices(): ImmediateBufferArena {
        val index = Frame.currentImageIndex ?: 0
        ensureImmediateVertexBuffers(index + 1)
        return immediateVertices[index]
    }

    private fun ensureImmediateVertexBuffers(requiredSize: Int) {
        while (immediateVertices.size < requiredSize) {
            immediateVertices += ImmediateBufferArena(
                BufferUsage.vertexBuffer,
                INITIAL_VERTEX_BYTES,
            )
        }
    }

    /**
     * Returns a cached index buffer for mode and the chosen index type, or null when the mode is
     * drawn without indices.
     */
    private fun indicesFor(mode: Int, vertexCount: Int): CachedIndexBuffer? {
        indexCountFor(mode, vertexCount)?.takeIf { it > 0 } ?: return null // too few vertices for a primitive: nothing to index
        // Up to 65,535 vertices use 16-bit indices, and larger counts use 32-bit indices, each
        // with its own cache entry.
        val indexType = if (vertexCount <= 65_535) IndexType.UnsignedShort else IndexType.UnsignedInt
        val key = ModeIndexKey(mode, indexType)
        // A buffer built for more vertices also serves smaller draws, because the first indices
        // are the same; a line loop needs an exact match, since its last index wraps to 0.
        indexBuffers[key]?.let { cached ->
            if (cached.maxVertexCount == vertexCount || mode != GL_LINE_LOOP && cached.maxVertexCount >= vertexCount) return cached
        }
        // compute re-checks under the map's per-key lock before rebuilding, so a concurrent
        // rebuild of the same key is not duplicated.
        return indexBuffers.compute(key) { _, current ->
            if (current != null && (current.maxVertexCount == vertexCount || mode != GL_LINE_LOOP && current.maxVertexCount >= vertexCount)) return@compute current
            // The replaced buffer goes to Frame.deferUploadRelease rather than being freed at
            // once.
            current?.buffer?.let(Frame::deferUploadRelease)
            val grownVertexCount = growVertexCount(mode, vertexCount)
            createIndexBuffer(
                mode = mode,
                vertexCount = grownVertexCount,
                indexCount = indexCountFor(mode, grownVertexCount) ?: 0,
                indexType = indexType,
            )
        }
    }

    /**
     * Rounds up to a power of two so the cache grows in few steps; for example, a 100-vertex strip
     * builds indices for 128 vertices, (128 - 2) * 3 = 378, and draws the first 294.
     */
    private fun growVertexCount(mode: Int, vertexCount: Int): Int {
        var grown = 1
        while (grown < vertexCount) grown = grown shl 1
        return when (mode) {
            // Quads stay a multiple of 4; this only changes results below 4, such as 1 or 2
            // becoming 4.
            GL_QUADS -> ((grown + 3) / 4) * 4
            GL_LINE_LOOP -> vertexCount // a loop's closing index fits its own count only
            else -> grown
        }
    }

    /**
     * null marks the list modes; 0 means too few vertices for one primitive; an unknown mode
     * throws.
     */
    private fun indexCountFor(mode: Int, vertexCount: Int): Int? =
        when (mode) {
            GL_POINTS, GL_LINES, GL_TRIANGLES -> null
            GL_LINE_LOOP -> if (vertexCount < 2) 0 else vertexCount * 2
            GL_LINE_STRIP -> if (vertexCount < 2) 0 else (vertexCount - 1) * 2
            GL_TRIANGLE_STRIP -> if (vertexCount < 3) 0 else (vertexCount - 2) * 3
            GL_TRIANGLE_FAN -> if (vertexCount < 3) 0 else (vertexCount - 2) * 3
            GL_QUADS -> {
                // A quad count that is not a multiple of 4 throws IllegalArgumentException, for
                // example 6 vertices.
                require(vertexCount % 4 == 0) { "GL_QUADS requires vertexCount % 4 == 0." }
                (vertexCount / 4) * 6
            }
            else -> error("Unsupported draw mode: $mode")
        }

    /**
     * Writes indices into temporary off-heap memory, uploads them to a new index buffer, and
     * records the vertex count they cover.
     */
    private fun createIndexBuffer(mode: Int, vertexCount: Int, indexCount: Int, indexType: IndexType): CachedIndexBuffer {
        val bytesPerIndex = when (indexType) {
            IndexType.UnsignedShort -> 2
            IndexType.UnsignedInt -> 4
            IndexType.UnsignedByte -> 1
        }
        // Native byte order, so the uploaded bytes hold the index values as written by putShort
        // and putInt.
        val buffer = MemoryUtil.memAlloc(indexCount * bytesPerIndex).order(ByteOrder.nativeOrder())
        try {
            when (mode) {
                GL_LINE_LOOP -> {
                    var index = 0
                    // Each vertex is joined to the next, and the last back to 0; 5 vertices give
                    // 0,1,1,2,2,3,3,4,4,0.
                    while (index < vertexCount) {
                        buffer.putIndex(index, indexType)
                        buffer.putIndex((index + 1) % vertexCount, indexType)
                        index++
                    }
                }
                GL_LINE_STRIP -> {
                    var index = 0
                    while (index < vertexCount - 1) {
                        buffer.putIndex(index, indexType)
                        buffer.putIndex(index + 1, indexType)
                        index++
                    }
                }
                GL_TRIANGLE_STRIP -> {
                    var index = 0
                    while (index < vertexCount - 2) {
                        // Odd triangles swap their first two indices so every strip triangle keeps
                        // the same winding; vertices 0–3 give 0,1,2 then 2,1,3.
                        if ((index and 1) == 0) {
                            buffer.putIndex(index, indexType)
                            buffer.putIndex(index + 1, indexType)
                            buffer.putIndex(index + 2, indexType)
                        } else {
                            buffer.putIndex(index + 1, indexType)
                            buffer.putIndex(index, indexType)
                            buffer.putIndex(index + 2, indexType)
                        }
                        index++
                    }
                }
                GL_TRIANGLE_FAN -> {
                    // Every triangle shares vertex 0; 5 vertices give 0,1,2 0,2,3 0,3,4.
                    var index = 1
                    while (index < vertexCount - 1) {
                        buffer.putIndex(0, indexType)
                        buffer.putIndex(index, indexType)
                        buffer.putIndex(index + 1, indexType)
                        index++
                    }
                }
                GL_QUADS -> {
                    var quad = 0
                    // Each quad splits into triangles (q, q+1, q+2) and (q+2, q+3, q); 8 vertices
                    // give 0,1,2,2,3,0,4,5,6,6,7,4.
                    while (quad < vertexCount) {
                        buffer.putIndex(quad, indexType)
                        buffer.putIndex(quad + 1, indexType)
                        buffer.putIndex(quad + 2, indexType)
                        buffer.putIndex(quad + 2, indexType)
                        buffer.putIndex(quad + 3, indexType)
                        buffer.putIndex(quad, indexType)
                        quad += 4
                    }
                }
                else -> error("Unsupported draw mode: $mode")
            }
            // After flip, remaining() is the exact byte size, which sizes both the GPU buffer and
            // the upload.
            buffer.flip()
            val gpuBuffer = GraphiteGpuBuffer(BufferUsage.indexBuffer, buffer.remaining().toLong())
            gpuBuffer.upload(buffer, buffer.remaining())
            return CachedIndexBuffer(gpuBuffer, indexType, vertexCount)
        } finally {
            // The temporary memory is freed even when buffer creation or upload throws.
            MemoryUtil.memFree(buffer)
        }
    }

    /**
     * Writes one index at the buffer's position; toShort and toByte keep only the low bits of
     * value.
     */
    private fun ByteBuffer.putIndex(value: Int, indexType: IndexType) {
        when (indexType) {
            IndexType.UnsignedShort -> putShort(value.toShort())
            IndexType.UnsignedInt -> putInt(value)
            IndexType.UnsignedByte -> put(value.toByte())
        }
    }

    private data class TextureDescriptorEntry(
        val binding: RuntimeSamplerBinding,
        val texture: GraphiteImage,
    )

    /**
     * Raw image view and sampler handles, compared by value so different texture objects with the
     * same handles share descriptor sets.
     */
    private data class TextureDescriptorIdentity(
        val imageView: Long,
        val sampler: Long,
    )

    /**
     * Cache key for descriptorSets: the pipeline plus the ordered handles of every sampler
     * binding.
     */
    private data class DescriptorCacheKey(
        val pipeline: RuntimeGraphicsPipeline,
        val identities: List<TextureDescriptorIdentity>,
    )

    private data class DescriptorBindingResult(
        val key: DescriptorCacheKey,
        val sets: List<DescriptorSet>,
        val state: BoundSamplerState,
    )

    private data class ModeIndexKey(
        val mode: Int,
        val indexType: IndexType,
    )

    /**
     * maxVertexCount is the vertex count the indices were generated for, and it drives the reuse
     * check in indicesFor.
     */
    private data class CachedIndexBuffer(
        val buffer: GraphiteGpuBuffer,
        val indexType: IndexType,
        val maxVertexCount: Int,
    )
}
