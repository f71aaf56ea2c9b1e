/*
 * Verifies that the game's diffuse-lighting switches reach RenderState. C_14999373.m_00064778 must
 * enable lighting, bump the uniform state version and write the two fixed directions. m_94129982
 * disables lighting, and m_28358909 enables it again with both directions turned by the inventory
 * rotation. Each direction is read back from its uniform's buffer and compared within a tolerance.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.pipeline.RenderState
import net.minecraft.unmapped.C_14999373
import org.joml.Matrix3f
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LightingTest {
    /**
     * Reads x, y and z from byte offsets 0, 4 and 8, so each uniform must hold three consecutive
     * floats at its start.
     */
    private fun direction(uniform: RenderState.Uniform) = Vector3f(uniform.buffer.getFloat(0), uniform.buffer.getFloat(4), uniform.buffer.getFloat(8))

    @Test
    fun `diffuse lighting switches set the light directions`() {
        // The lighting flag is saved so the finally block can restore it for later tests.
        val enabled = RenderState.lightingEnabled
        try {
            val light0 = Vector3f(0.2f, 1f, -0.7f).normalize()
            val light1 = Vector3f(-0.2f, 1f, 0.7f).normalize()
            val version = RenderState.uniformStateVersion
            C_14999373.m_00064778()
            assertTrue(RenderState.lightingEnabled)
            assertTrue(RenderState.uniformStateVersion > version)
            assertTrue(light0.equals(direction(RenderState.lightDirection0), 1e-6f))
            assertTrue(light1.equals(direction(RenderState.lightDirection1), 1e-6f))

            // the game rotates the model-view by Y(-30°), then X(165°), before it sets the lights
            val inventory = Matrix3f().rotationY(Math.toRadians(-30.0).toFloat()).rotateX(Math.toRadians(165.0).toFloat())
            C_14999373.m_94129982()
            assertFalse(RenderState.lightingEnabled)
            C_14999373.m_28358909()
            assertTrue(RenderState.lightingEnabled)
            assertTrue(inventory.transform(Vector3f(light0)).equals(direction(RenderState.lightDirection0), 1e-5f))
            assertTrue(inventory.transform(Vector3f(light1)).equals(direction(RenderState.lightDirection1), 1e-5f))
        } finally {
            RenderState.setLightingEnabled(enabled)
        }
    }
}
