package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.Renderer
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.ImageUtil
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444
import net.prismclient.vulkan.api.types.geometry.Extent2D
import org.junit.jupiter.api.Assertions.assertEquals
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.Display
import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.*

/** The game stand-in, started once per test run (window, Vulkan, prewarmed pipelines); runs frames of its loop. */
object Game {
    // Created on first access; the 320 by 240 size is what the tests' pixel index arithmetic
    // assumes.
    val client: Minecraft by lazy { Minecraft(320, 240).apply { m_81815981() } }

    fun frames(count: Int = 1) = repeat(count) { client.m_97212553() }

    /** Resizes the window and runs frames until the swapchain follows. */
    fun resize(width: Int, height: Int) {
        GLFW.glfwSetWindowSize(Display.getHandle(), width, height)
        // Up to 50 checks, 20 ms apart, with a frame each, or about one second before the
        // assertion fails.
        repeat(50) {
            if (GraphiteVK.swapchain.extent != Extent2D(width, height)) {
                Thread.sleep(20)
                frames(1)
            }
        }
        assertEquals(Extent2D(width, height), GraphiteVK.swapchain.extent)
    }

    /** Captures GL texture [texture] drawn in white over (0, 0)-([width], [height]), with the lightmap off. */
    fun captureTexture(texture: Int, width: Int, height: Int): IntArray {
        val lightmap = RenderState.lightmapEnabled
        RenderState.lightmapEnabled = false
        try {
            return capture {
                plainState()
                C_37925375.m_34926523() // no alpha test: the texture's alpha may be 0
                C_37925375.m_20466433(texture)
                val tessellator = C_96603444.m_23865043()
                val buffer = tessellator.m_74061400()
                buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019)
                // Texture coordinates are x / width and y / height, so the corners map to 0..1
                // across the quad.
                for ((x, y) in listOf(0 to height, width to height, width to 0, 0 to 0)) {
                    buffer.m_07150154(x.toDouble(), y.toDouble(), 0.0).m_37170459(x.toDouble() / width, y.toDouble() / height)
                        .m_78017585(255, 255, 255, 255).m_27858740()
                }
                tessellator.m_70070273()
            }
        } finally {
            RenderState.lightmapEnabled = lightmap
        }
    }

    /**
     * Runs one frame whose screen renders [draw] into an offscreen target of the window's size (cleared to 0),
     * and returns the target's pixels read back, as 0xAARRGGBB row by row.
     */
    fun capture(draw: () -> Unit): IntArray {
        // Touching the client starts the game before the swapchain is queried.
        client
        val (width, height) = GraphiteInterop.swapchainWidth() to GraphiteInterop.swapchainHeight()
        // The target uses the swapchain's colour format, and transfer-source usage is needed for
        // the readback.
        val color = GraphiteImage.builder(width, height).setFormat(GraphiteInterop.swapchainColorFormat())
            .setUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT or VK_IMAGE_USAGE_SAMPLED_BIT or VK_IMAGE_USAGE_TRANSFER_SRC_BIT).createVulkanImage()
        val depth = GraphiteImage.builder(width, height).setFormat(GraphiteInterop.defaultDepthFormat())
            .setUsage(VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT).createVulkanImage()
        val target = OffscreenFramebuffer(color, depth)
        val screen = client.f_70816363
        // Swapping the current screen makes draw() run inside a real frame; the original screen is
        // restored even if the frame throws.
        client.f_70816363 = object : C_85740840() {
            override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
                Renderer.instance.beginRendering(target)
                // Cleared to transparent black and cleared depth, so anything not drawn reads as
                // 0.
                C_37925375.m_50954362(0f, 0f, 0f, 0f)
                C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT)
                draw()
                // The main target is rebound so the rest of the frame draws to the window again.
                Renderer.instance.rebindMainTarget()
            }
        }
        try { frames() } finally { client.f_70816363 = screen }
        vkDeviceWaitIdle(GraphiteInterop.device()) // the readback goes on the transfer queue, after the frame's work
        val bytes = MemoryUtil.memAlloc(color.byteSize())
        try {
            ImageUtil.downloadTexture(color, MemoryUtil.memAddress(bytes))
            // For BGRA the first and third bytes are swapped; bytes 00 00 FF FF read as BGRA give
            // 0xFFFF0000.
            val bgra = GraphiteInterop.swapchainColorFormat() == VK_FORMAT_B8G8R8A8_UNORM
            return IntArray(width * height) { i ->
                val (c0, c1, c2, a) = IntArray(4) { bytes.get(i * 4 + it).toInt() and 0xFF }
                val (r, b) = if (bgra) c2 to c0 else c0 to c2
                a shl 24 or (r shl 16) or (c1 shl 8) or b
            }
        } finally {
            MemoryUtil.memFree(bytes)
            target.cleanUp(true)
        }
    }
}
