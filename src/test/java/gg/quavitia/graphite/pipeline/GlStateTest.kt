/*
 * Checks that GL state set through C_37925375 ends up in a GraphicsStateKey and is decoded by
 * RuntimeGraphicsPipelineFactory into Vulkan pipeline values. It also checks that
 * RuntimePipelineCache makes one entry per distinct key. decode reaches the factory's private
 * per-field decoders by reflection, matching the method name up to any '-' suffix, and calls the
 * decoder with a key captured from the current state. resetGlState runs after every test because
 * the state lives in static objects shared by all tests, so one test's settings would otherwise
 * leak into the next test's keys.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteRenderer
import gg.quavitia.graphite.render.Pipelines
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import net.prismclient.vulkan.api.pipeline.BlendFactor
import net.prismclient.vulkan.api.pipeline.BlendOperation
import net.prismclient.vulkan.api.pipeline.CompareOperation
import net.prismclient.vulkan.api.pipeline.CullMode
import net.prismclient.vulkan.api.pipeline.LogicOperation
import net.prismclient.vulkan.api.pipeline.PrimitiveTopology
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL11

class GlStateTest {
    private val factory = RuntimeGraphicsPipelineFactory()

    // The factory's decoder for one field of the key, as it feeds the pipeline config.
    private fun decode(name: String, key: GraphicsStateKey = capture()): Any =
        RuntimeGraphicsPipelineFactory::class.java.declaredMethods.first { it.name.substringBefore('-') == name }
            .apply { isAccessible = true }.invoke(factory, key)

    /**
     * The default key fixes the shader key and vertex format, so captures differ only in the GL
     * state.
     */
    private fun capture() = GraphicsStateKey.capture("gui_position", C_90362304.f_63729920)

    /**
     * Puts back every piece of state the tests change, including topology back to GL_TRIANGLES.
     */
    @AfterEach
    fun resetGlState() {
        C_37925375.m_72824863()
        C_37925375.m_12614319(GL11.GL_ONE, GL11.GL_ZERO)
        C_37925375.m_21251773()
        C_37925375.m_85656715(GL11.GL_LESS)
        C_37925375.m_94091499(true)
        C_37925375.m_96682108()
        C_37925375.m_61633217(true, true, true, true)
        C_37925375.m_39598186()
        C_37925375.m_53319513(GL11.GL_COPY)
        RenderState.setPrimitiveTopologyGL(GL11.GL_TRIANGLES)
    }

    @Test
    fun `GL state calls become the state of the pipeline created for a draw`() {
        Game.client
        C_37925375.m_94088189()
        C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
        C_37925375.m_62426402()
        C_37925375.m_85656715(GL11.GL_LEQUAL)
        C_37925375.m_94091499(false)
        C_37925375.m_15324905()
        C_37925375.m_61633217(true, true, true, false)
        RenderState.setPrimitiveTopologyGL(GL11.GL_TRIANGLE_STRIP)
        val format = C_90362304.f_58409821
        val shaderKey = Pipelines.getCorePipelineKey(format, !RenderState.depthTest)
        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, format)
        // The same shader key and format, under unchanged state, return the cached pipeline
        // instead of creating another.
        assertSame(pipeline, GraphiteRenderer.getOrCreatePipeline(shaderKey, format))

        val key = pipeline.key
        assertEquals("core_buffers_position_color", key.shaderKey)
        // The triangle-strip topology decodes to TriangleList. The one SRC_ALPHA /
        // ONE_MINUS_SRC_ALPHA pair fills both the colour and alpha factors. The mask (true, true,
        // true, false) decodes to 1 + 2 + 4 = 7.
        assertEquals(
            listOf(PrimitiveTopology.TriangleList, CullMode.Back, true, false, CompareOperation.LessOrEqual, true,
                BlendFactor.SourceAlpha, BlendFactor.OneMinusSourceAlpha, BlendFactor.SourceAlpha, BlendFactor.OneMinusSourceAlpha,
                BlendOperation.Add, false, 7),
            listOf("topology", "cullMode", "depthTestEnabled", "depthWriteEnabled", "depthCompareOperation", "blendEnabled",
                "sourceColorBlendFactor", "destinationColorBlendFactor", "sourceAlphaBlendFactor", "destinationAlphaBlendFactor",
                "blendOperation", "logicOpEnabled", "colorComponentMask").map { decode(it, key) },
        )
    }

    @Test
    fun `every GL depth func, blend factor, logic op, topology, cull and colour mask decodes to its Vulkan value`() {
        Game.client
        // GL depth functions are consecutive constants from GL_NEVER, so offset i must decode to
        // Vulkan compare value i, which requires both enums to share one order.
        for (i in 0..7) {
            C_37925375.m_85656715(GL11.GL_NEVER + i)
            assertEquals(i, (decode("depthCompareOperation") as CompareOperation).vk)
        }
        // GL blend factors in VkBlendFactor order
        val factors = intArrayOf(0, 1, 0x300, 0x301, 0x306, 0x307, 0x302, 0x303, 0x304, 0x305, 0x8001, 0x8002, 0x8003, 0x8004, 0x308)
        val fields = listOf("sourceColorBlendFactor", "destinationColorBlendFactor", "sourceAlphaBlendFactor", "destinationAlphaBlendFactor")
        for (i in factors.indices) {
            // Each pass rotates the list: for i = 14 the four fields get factors 14, 0, 1 and 2,
            // so over all 15 passes every factor is checked in every field.
            C_37925375.m_55656894(factors[i], factors[(i + 1) % 15], factors[(i + 2) % 15], factors[(i + 3) % 15])
            assertEquals(List(4) { (i + it) % 15 }, fields.map { (decode(it) as BlendFactor).vk })
        }
        C_37925375.m_59888575()
        for (i in 0..15) {
            // As with depth functions, logic ops from GL_CLEAR must line up one to one with the 16
            // Vulkan logic operation values.
            C_37925375.m_53319513(GL11.GL_CLEAR + i)
            assertEquals(i, (decode("logicOperation") as LogicOperation).vk)
        }
        assertEquals(true, decode("logicOpEnabled"))
        // points; lines, loops and strips as line lists; triangles, strips, fans and quads as triangle lists
        assertEquals(listOf(0, 1, 1, 1, 3, 3, 3, 3), (0..7).map {
            RenderState.setPrimitiveTopologyGL(it)
            (decode("topology") as PrimitiveTopology).vk
        })
        C_37925375.m_15324905()
        assertEquals(CullMode.Back, decode("cullMode"))
        C_37925375.m_96682108()
        assertEquals(CullMode.None, decode("cullMode"))
        for (mask in 0..15) {
            // The four arguments follow bits 1, 2, 4 and 8 of mask, and the decoded mask must
            // equal mask; for example, 5 sets the first and third.
            C_37925375.m_61633217(mask and 1 != 0, mask and 2 != 0, mask and 4 != 0, mask and 8 != 0)
            assertEquals(mask, decode("colorComponentMask"))
        }
    }

    @Test
    fun `the pipeline cache makes one pipeline per distinct state key`() {
        Game.client
        // A new cache, so its counts cover only the lookups below.
        val cache = RuntimePipelineCache<Any>()
        val first = cache.getOrCreate(capture()) { Any() }
        assertSame(first, cache.getOrCreate(capture()) { Any() })
        C_37925375.m_94088189()
        // Changing one piece of state gives a new key and so a new entry; a different shader key
        // and format give a third.
        assertNotSame(first, cache.getOrCreate(capture()) { Any() })
        assertNotSame(first, cache.getOrCreate(GraphicsStateKey.capture("gui_position_color", C_90362304.f_58409821)) { Any() })
        // Four lookups with one hit give three creations and three stored entries.
        assertEquals(3, cache.createdCount())
        assertEquals(3, cache.size())
    }
}
