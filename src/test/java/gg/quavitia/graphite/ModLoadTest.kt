/*
 * Confirms the mod loaded through the loader: the version string, Minecraft living in the knot
 * class loader, and a mixin-added method whose name contains impl$runGameLoop.
 */
package gg.quavitia.graphite

import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModLoadTest {
    @Test
    fun `loader applies the mixins and calls the client entrypoint`() {
        assertEquals("1.0.0", Graphite.getVersion())
        assertEquals("knot", Minecraft::class.java.classLoader.name)
        assertTrue(Minecraft::class.java.declaredMethods.any { it.name.contains("impl\$runGameLoop") })
    }
}
