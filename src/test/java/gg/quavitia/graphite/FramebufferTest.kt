/*
 * Checks framebuffer handling. C_16155876.m_16091954 must report false, the main framebuffer and a
 * new 64x32 one must carry -1 in their id fields, and their size fields must be set. Lightmap
 * coordinates passed through C_16155876 must land in RenderState.lightmapCoords. m_00265154 must
 * draw nothing, while m_40623387 must fill the 320x240 capture white and leave depth test, blend,
 * depth mask and all colour channels on. The state saved at the start is restored in finally.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_02041937
import net.minecraft.unmapped.C_06196994
import net.minecraft.unmapped.C_16155876
import net.minecraft.unmapped.C_37925375 as GlStateManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL13

class FramebufferTest {
    @Test
    fun `framebuffers work without FBOs or GL and draw as a full-screen quad`() {
        val client = Game.client
        val depthTest = RenderState.depthTest
        val blend = PipelineState.blendInfo.enabled
        val lightmap = RenderState.lightmapEnabled
        // The two lightmap floats are saved so that setLightmapCoords can restore them afterwards.
        val coords = List(2) { RenderState.lightmapCoords.buffer.getFloat(it * 4) }
        try {
            assertFalse(C_16155876.m_16091954())
            val main = client.m_17688331()
            assertEquals(listOf(-1, -1, -1), listOf(main.f_51909452, main.f_20238287, main.f_51232769))
            val framebuffer = C_06196994(64, 32, true)
            assertEquals(listOf(64, 32, 64, 32), listOf(framebuffer.f_30707394, framebuffer.f_78498832, framebuffer.f_18064323, framebuffer.f_76989541))
            assertEquals(-1, framebuffer.f_51909452)

            assertEquals(3, C_02041937.m_20884853(3))
            C_02041937.m_01064782(3)
            C_16155876.m_13601716(GL13.GL_TEXTURE1)
            C_16155876.m_37892106(GL13.GL_TEXTURE1, 240f, 96f)
            // The 240 and 96 passed for GL_TEXTURE1 must read back as the first two floats.
            assertEquals(listOf(240f, 96f), List(2) { RenderState.lightmapCoords.buffer.getFloat(it * 4) })
            assertEquals("Intel Ryzen i9-9950X3D", C_16155876.m_24812603())

            RenderState.lightmapEnabled = false
            // Index 120*320+160 is the centre pixel (160, 120) of the 320-wide capture.
            assertEquals(0, Game.capture { main.m_00265154(320, 240) }[120 * 320 + 160] and 0xFFFFFF, "the loop's draw is dropped")
            val pixels = Game.capture {
                GlStateManager.m_62426402()
                GlStateManager.m_94088189()
                main.m_40623387(320, 240, true)
                assertTrue(RenderState.depthTest)
                assertTrue(PipelineState.blendInfo.enabled)
                assertTrue(RenderState.depthMask)
                assertEquals(0xF, RenderState.colorMask)
            }
            // Checks the first pixel, the centre and the last pixel (320*240-1).
            for (i in listOf(0, 120 * 320 + 160, 320 * 240 - 1)) assertEquals(0xFFFFFF, pixels[i] and 0xFFFFFF)
        } finally {
            // Depth test and blend are restored through GlStateManager calls, while lightmap state
            // is written straight into RenderState.
            if (depthTest) GlStateManager.m_62426402() else GlStateManager.m_21251773()
            if (blend) GlStateManager.m_94088189() else GlStateManager.m_72824863()
            RenderState.lightmapEnabled = lightmap
            RenderState.setLightmapCoords(coords[0], coords[1])
        }
    }
}
