package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.PipelineState
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.render.MenuBlur
import net.minecraft.unmapped.C_95462098
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class MenuBlurTest {
    /** Blurs twice, 50 ms apart (the first call only starts the fade clock), over a screen [title] or not. */
    private fun blurred(title: Boolean) = Game.capture {
        plainState()
        val screen = Game.client.f_70816363
        if (title) Game.client.f_70816363 = C_95462098()
        MenuBlur.resetFade()
        MenuBlur.renderIfNeeded()
        Thread.sleep(50)
        MenuBlur.renderIfNeeded()
        Game.client.f_70816363 = screen
        assertFalse(PipelineState.blendInfo.enabled || RenderState.cull || RenderState.depthTest, "state restored")
    }

    @Test
    fun `menu blur fades in over screens but not over the title screen`() {
        // the blur of the white texture covers the whole target
        assertEquals(0xFFFFFF, blurred(title = false)[120 * 320 + 160] and 0xFFFFFF)
        assertEquals(0, blurred(title = true)[120 * 320 + 160] and 0xFFFFFF)
        MenuBlur.resetFade()
    }
}
