// Stands in for the unavailable net.prismclient.vulkan wrapper library (raw LWJGL handles of wrapped objects).
package net.prismclient.vulkan.api.interop

import net.prismclient.vulkan.api.Instance
import net.prismclient.vulkan.api.PhysicalDevice
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.memory.ImageView
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkInstance
import org.lwjgl.vulkan.VkPhysicalDevice
import org.lwjgl.vulkan.VkQueue

object RawHandles {
    fun vkInstance(instance: Instance): VkInstance = instance.handle
    fun vkPhysicalDevice(physicalDevice: PhysicalDevice): VkPhysicalDevice = physicalDevice.handle
    fun vkDevice(device: LogicalDevice): VkDevice = device.handle
    fun vkQueue(queue: Queue): VkQueue = queue.handle
    fun vkCommandBuffer(commandBuffer: CommandBuffer): VkCommandBuffer = commandBuffer.handle
    fun imageView(imageView: ImageView): Long = imageView.handle
    fun image(image: Image): Long = image.handle
    fun buffer(buffer: Buffer): Long = buffer.handle
    fun sampler(sampler: Sampler): Long = sampler.handle
}
