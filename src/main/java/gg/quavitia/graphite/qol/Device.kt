/*
 * Exposes the Vulkan device, command pool, queues and swapchain from GraphiteVK as top-level
 * getters, each re-reading GraphiteVK on every access.
 */
package gg.quavitia.graphite.qol

import gg.quavitia.graphite.GraphiteVK
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.presentation.Swapchain

/**
 * Runs the block with the current device as its receiver.
 */
inline fun withDevice(action: LogicalDevice.() -> Unit) {
    device.action()
}

val device: LogicalDevice get() = GraphiteVK.device
val commandPool: CommandPool get() = GraphiteVK.commandPool
val graphicsQueue: Queue get() = GraphiteVK.graphicsQueue
val presentQueue: Queue get() = GraphiteVK.presentQueue
val swapchain: Swapchain get() = GraphiteVK.swapchain
