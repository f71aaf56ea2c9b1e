/*
 * Keeps one GPU vertex buffer together with its vertex count and draw mode. The upload calls fill
 * the buffer and record the count, and empty input clears that state so that both draw paths do
 * nothing. drawWithShader binds the pipeline it is given and sets the MVP matrices only for that
 * one draw. draw reuses the pipeline the Renderer already has bound and the mode that was stored
 * earlier.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.types.flags.BufferUsage
import org.joml.Matrix4f
import java.nio.ByteBuffer

class VBO {
    private val vertexBuffer = GraphiteGpuBuffer(BufferUsage.vertexBuffer)
    private var vertexCount = 0
    /**
     * A value of -1 means no mode has been set, and draw() skips while the mode is negative.
     */
    private var mode = -1

    fun upload(meshData: ByteBuffer?, format: C_26773790, mode: Int, vertexCount: Int) {
        // The mode is stored after the upload, so it is kept even when the upload was skipped for
        // empty data; draw() still skips because vertexCount is then 0.
        upload(meshData, format, vertexCount)
        this.mode = mode
    }

    fun upload(meshData: ByteBuffer?, format: C_26773790, vertexCount: Int) {
        // Null data or a count of zero or less clears the count and mode but leaves the buffer's
        // earlier contents in place.
        if (meshData == null || vertexCount <= 0) {
            this.vertexCount = 0
            this.mode = -1
            return
        }
        this.vertexCount = vertexCount
        // For example, 4 vertices with m_87337626() returning 20 upload 80 bytes from meshData.
        val byteCount = format.m_87337626() * vertexCount
        vertexBuffer.upload(meshData, byteCount)
    }

    fun drawWithShader(mv: Matrix4f, projection: Matrix4f, pipeline: RuntimeGraphicsPipeline?, mode: Int) {
        if (vertexCount <= 0 || pipeline == null) return
        // The mode is remembered, so a later draw() reuses it.
        this.mode = mode
        RenderState.applyMVP(mv, projection)
        Renderer.instance.bindGraphicsPipeline(pipeline)
        Renderer.instance.uploadAndBindUBOs(pipeline)
        GraphiteDraw.drawGpuBuffer(vertexBuffer, mode, vertexCount, pipeline)
        // Puts back RenderSystem's current matrices so that later draws don't inherit mv and
        // projection.
        RenderState.applyMVP(RenderSystem.modelView(), RenderSystem.projection())
    }

    fun draw() {
        // This needs a pipeline that was bound earlier, for example by drawWithShader, and it does
        // not change the MVP.
        val pipeline = Renderer.instance.boundPipeline ?: return
        if (vertexCount <= 0 || mode < 0) return
        Renderer.instance.uploadAndBindUBOs(pipeline)
        GraphiteDraw.drawGpuBuffer(vertexBuffer, mode, vertexCount, pipeline)
    }

    fun close() {
        vertexBuffer.close()
        vertexCount = 0
        mode = -1
    }
}
