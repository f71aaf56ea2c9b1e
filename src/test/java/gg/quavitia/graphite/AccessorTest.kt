/*
 * Checks, in a single test, that the accessor interfaces mixed into game classes return the same
 * buffer the game's getter returns, and that they expose texture slots, fog and fluid sprite
 * arrays of the expected sizes. It also checks the fixed string returned by C_16155876.m_24812603.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.mixins.access.ABlockRenderDispatcher
import gg.quavitia.graphite.mixins.access.ABufferBuilder
import gg.quavitia.graphite.mixins.access.AGlStateManager
import gg.quavitia.graphite.mixins.access.ALiquidRenderer
import net.minecraft.unmapped.C_16155876
import net.minecraft.unmapped.C_57103744
import net.minecraft.unmapped.C_96603444
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AccessorTest {
    @Test
    fun `accessor mixins expose the game's fields and the debug screen names the CPU`() {
        val builder = C_96603444.m_23865043().m_74061400()
        assertSame(builder.getByteBuffer(), (builder as ABufferBuilder).buffer)
        // Eight texture entries are expected.
        assertEquals(8, AGlStateManager.getTextures().size)
        assertNotNull(AGlStateManager.getFog())
        val fluids = (C_57103744() as ABlockRenderDispatcher).fluidRenderer as ALiquidRenderer
        // The water and lava sprite arrays are compared as a pair and must hold two entries each.
        assertEquals(2 to 2, fluids.waterSprites.size to fluids.lavaSprites.size)
        assertEquals("Intel Ryzen i9-9950X3D", C_16155876.m_24812603())
    }
}
