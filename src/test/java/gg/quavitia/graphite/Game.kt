package gg.quavitia.graphite

import net.minecraft.client.Minecraft

/** The game stand-in, started once per test run (window, Vulkan, prewarmed pipelines); runs frames of its loop. */
object Game {
    val client: Minecraft by lazy { Minecraft(320, 240).apply { m_81815981() } }

    fun frames(count: Int = 1) = repeat(count) { client.m_97212553() }
}
