/*
 * Tests texture images and the GL texture bridge. It covers GraphiteImage uploads read back
 * through pixels, and GL ids bound through GlStateManager that resolve in GLTextureBridge and
 * Textures. A GL id with no image draws white, and blits take effect only inside a captured frame.
 * The game's TextureUtil uploads and deletes must show up when drawn, and SamplerManager must
 * cache one sampler per level count and flag set. pixels and testImage are top level so other test
 * files, such as the lightmap test, can reuse them.
 */
package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.frame.Frame
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.Renderer
import net.minecraft.unmapped.C_37925375 as GlStateManager
import net.minecraft.unmapped.C_88095733 as TextureUtil
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.*

/** Reads the image back as native-order ints. */
fun GraphiteImage.pixels(): List<Int> {
    // The buffer is freed in finally even if the download throws; pixel i is the int at byte
    // offset i × 4.
    val bytes = MemoryUtil.memAlloc(byteSize())
    try {
        ImageUtil.downloadTexture(this, MemoryUtil.memAddress(bytes))
        return List(width * height) { bytes.getInt(it * 4) }
    } finally {
        MemoryUtil.memFree(bytes)
    }
}

/**
 * Usage allows upload, readback and sampling. The second setClamp(false) overrides the first, so
 * the sampler has linear filtering only, as the first test checks.
 */
fun testImage(width: Int, height: Int): GraphiteImage = GraphiteImage.builder(width, height)
    .setUsage(VK_IMAGE_USAGE_TRANSFER_DST_BIT or VK_IMAGE_USAGE_TRANSFER_SRC_BIT or VK_IMAGE_USAGE_SAMPLED_BIT)
    .setLinearFiltering(true).setClamp(true).setClamp(false).createVulkanImage()

class TexturesTest {
    @Test
    fun `uploaded pixels read back, unbound textures fall back to white, draw white, and images blit in a frame`() {
        Game.client
        val image = testImage(2, 2)
        assertSame(SamplerManager.getTextureSampler(0, SamplerManager.LINEAR_FILTERING_BIT), image.descriptorSampler())
        val data = MemoryUtil.memAlloc(16)
        try {
            data.asIntBuffer().put(intArrayOf(0x11223344, 0x55667788, -1, 0x0A0B0C0D))
            image.uploadSubTextureAsync(0, 2, 2, 0, 0, 0, 0, 0, data)
            // one texel from row 1, column 1 of a 2-texel-wide source, to (1, 0)
            image.uploadSubTextureAsync(0, 1, 1, 1, 0, 1, 1, 2, data)
        } finally {
            MemoryUtil.memFree(data)
        }
        // Index 1 is (1, 0) and receives source texel 1 × 2 + 1 = 3, so 0x0A0B0C0D appears twice;
        // the -1 from the first upload stays at index 2.
        assertEquals(listOf(0x11223344, 0x0A0B0C0D, -1, 0x0A0B0C0D), image.pixels())

        // a GL texture with no image behind it draws with the white texture: the vertex colour shows as is
        val lightmap = RenderState.lightmapEnabled
        // The lightmap is turned off for this draw so nothing but the texture and vertex colour
        // sets the pixel; it is restored in finally.
        RenderState.lightmapEnabled = false
        val pixels = try {
            Game.capture {
                GlStateManager.m_21251773()
                GlStateManager.m_72824863()
                GlStateManager.m_04437956()
                GlStateManager.m_31619385()
                GlStateManager.m_33736929()
                GlStateManager.m_64365553(1f, 1f, 1f, 1f)
                GlStateManager.m_79158255(GL13.GL_TEXTURE1)
                GlStateManager.m_79158255(GL13.GL_TEXTURE0)
                // Id 77 has no image: the bridge records the binding on unit 0, but Textures holds
                // nothing for that unit.
                GlStateManager.m_20466433(77)
                assertEquals(0, GLTextureBridge.activeTexture)
                assertEquals(77, GLTextureBridge.getBoundTexture(0))
                assertNull(Textures.getBoundTexture(0))
                val tessellator = C_96603444.m_23865043()
                val buffer = tessellator.m_74061400()
                // A 100 × 100 quad with the colour (200, 100, 50, 255) at every corner.
                buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019)
                for ((x, y) in listOf(0 to 100, 100 to 100, 100 to 0, 0 to 0)) {
                    buffer.m_07150154(x.toDouble(), y.toDouble(), 0.0).m_37170459(0.0, 0.0).m_78017585(200, 100, 50, 255).m_27858740()
                }
                tessellator.m_70070273()
                GlStateManager.m_20466433(0)
            }
        } finally {
            RenderState.lightmapEnabled = lightmap
        }
        // y × 320 + x picks pixel (50, 50) inside the quad. 0xC86432 is 200, 100, 50 packed, with
        // the top byte masked off.
        assertEquals(0xC86432, pixels[50 * 320 + 50] and 0xFFFFFF)
        assertEquals(Textures.LIGHT_UNIT, Textures.getTextureIdx("Sampler2"))
        // Only known sampler names map to units; an unknown one throws.
        assertThrows<IllegalArgumentException> { Textures.getTextureIdx("Sampler9") }

        image.readOnlyLayout()
        // readOnlyLayout sets the shader-read layout first, so an unchanged layout shows that the
        // blit was skipped.
        ImageUtil.blitFramebuffer(image, 0, 0, 2, 2, 0, 0, 2, 2)
        assertEquals(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, image.currentLayout, "no blit outside a frame")
        Game.capture {
            Renderer.instance.rebindMainTarget()
            // Inside a frame the blit leaves the image in the transfer-source layout and the
            // frame's colour target back in the attachment layout.
            ImageUtil.blitFramebuffer(image, 0, 0, 2, 2, 0, 0, 2, 2)
            assertEquals(VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, image.currentLayout)
            assertEquals(ImageLayout.ColorAttachmentOptimal, Frame.currentColorLayout)
        }
        image.free()
    }

    @Test
    fun `the game's texture uploads draw under their GL ids, in part, and white once deleted`() {
        Game.client
        val (red, blue, green) = Triple(0xFFFF0000.toInt(), 0xFF0000FF.toInt(), 0xFF00FF00.toInt())
        // texture 900 drawn over (0, 0)-(100, 100): its four texel centres
        fun drawn() = Game.captureTexture(900, 100, 100).let { pixels -> listOf(25 to 25, 75 to 25, 25 to 75, 75 to 75).map { (x, y) -> pixels[y * 320 + x] } }
        // Id 900 gets a 2 × 2 image, then four texels; drawn lists them row by row.
        TextureUtil.allocateTextureImpl(900, 0, 2, 2)
        TextureUtil.uploadTexture(900, intArrayOf(red, blue, blue, red), 2, 2)
        assertEquals(listOf(red, blue, blue, red), drawn())
        // a sprite's levels into the bound texture at (1, 1): level 1 is skipped
        GlStateManager.m_20466433(900)
        // Only the bottom-right texel turns green.
        TextureUtil.uploadTextureMipmap(arrayOf(intArrayOf(green), intArrayOf()), 1, 1, 1, 1, false, false)
        assertEquals(listOf(red, blue, blue, green), drawn())
        // Once deleted, id 900 has no image and draws white, every byte 255, which reads as -1.
        TextureUtil.m_63913887(900)
        assertEquals(List(4) { -1 }, drawn())
    }

    @Test
    fun `samplers are cached per level count and flags`() {
        Game.client
        val clamp = SamplerManager.getTextureSampler(0, SamplerManager.CLAMP_BIT)
        // A level count of -3 gives the same sampler as 0, but 1 gives another, and so does any
        // change of flags.
        assertSame(clamp, SamplerManager.getTextureSampler(-3, SamplerManager.CLAMP_BIT))
        assertNotSame(clamp, SamplerManager.getTextureSampler(1, SamplerManager.CLAMP_BIT))
        assertNotSame(clamp, SamplerManager.getTextureSampler(0, SamplerManager.LINEAR_FILTERING_BIT))
        assertNotSame(
            SamplerManager.getTextureSampler(0, SamplerManager.USE_MIPMAPS_BIT),
            SamplerManager.getTextureSampler(0, SamplerManager.MIPMAP_LINEAR_FILTERING_BIT),
        )
        // The handle is the raw handle of the cached sampler object.
        assertEquals(RawHandles.sampler(clamp), SamplerManager.getTextureSamplerHandle(0, SamplerManager.CLAMP_BIT))
    }
}
