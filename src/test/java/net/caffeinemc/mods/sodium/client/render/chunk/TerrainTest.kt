/*
 * Checks that the chunk renderer builds a distinct, cached pipeline for each terrain pass and that
 * drawing through it honours fragment discard. Two triangles are uploaded as 32-byte vertices,
 * drawn in one captured frame, then freed before two captured pixels are compared.
 */
package net.caffeinemc.mods.sodium.client.render.chunk

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.render.textures.Textures
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses.CUTOUT
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses.SOLID
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses.TRANSLUCENT
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType
import net.caffeinemc.mods.sodium.client.vk.buffer.VkVertexBuffer
import net.caffeinemc.mods.sodium.client.vk.device.RenderDevice
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.lwjgl.system.MemoryUtil

class TerrainTest {
    /** A triangle centred at ([x], 0) in clip space, in both windings (one is culled), of RGBA [color]. */
    private fun triangle(x: Float, color: Int): VkVertexBuffer {
        val corners = listOf(x - 0.4f to 0.5f, x + 0.4f to 0.5f, x to -0.5f)
        // Six vertices of 32 bytes each: three position floats, a packed colour int and four 0.5
        // floats (3·4 + 4 + 4·4 = 32).
        val data = MemoryUtil.memAlloc(6 * 32)
        for ((cx, cy) in corners + corners.reversed()) {
            data.putFloat(cx).putFloat(cy).putFloat(0.5f).putInt(color).putFloat(0.5f).putFloat(0.5f).putFloat(0.5f).putFloat(0.5f)
        }
        // Sets the limit to the 192 written bytes and the position back to 0, so the buffer is
        // read from its start.
        data.flip()
        return VkVertexBuffer.upload(data, 6).also { MemoryUtil.memFree(data) }
    }

    @Test
    fun `chunk meshes draw with the three terrain pipelines`() {
        Game.client
        val renderer = DefaultChunkRenderer(RenderDevice.INSTANCE, ChunkVertexType.TERRAIN)
        val programs = listOf(SOLID, CUTOUT, TRANSLUCENT).map { renderer.compileProgram(it) }
        assertEquals(3, programs.toSet().size, "one pipeline per translucency and discard")
        assertSame(programs[0], renderer.compileProgram(SOLID))
        // opaque blue on the left; transparent blue on the right, discarded by the cutout pass
        val solid = triangle(-0.5f, 0xFFFF0000.toInt())
        val cutout = triangle(0.5f, 0x00FF0000)
        val white = Textures.whiteTexture
        // The finally block deletes the renderer and both buffers even if the capture throws, and
        // the pixel checks run only after a capture succeeds.
        val pixels = try {
            Game.capture {
                Frame.applyViewportAndScissor()
                renderer.render(SOLID, Matrix4f(), Matrix4f(), solid, white.imageView, white.sampler, white.imageView, white.sampler)
                renderer.render(CUTOUT, Matrix4f(), Matrix4f(), cutout, white.imageView, white.sampler, white.imageView, white.sampler)
            }
        } finally {
            renderer.delete(null)
            solid.delete()
            cutout.delete()
        }
        // Row 120, column 80 of a 320-pixel row: x = 80/320·2−1 = −0.5, the left triangle's
        // centre. The mask ignores the top byte.
        assertEquals(0x0000FF, pixels[120 * 320 + 80] and 0xFFFFFF, "solid")
        assertEquals(0, pixels[120 * 320 + 240] and 0xFFFFFF, "cutout")
    }
}
