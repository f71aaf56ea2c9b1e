// Stands in for the unavailable net.prismclient.vulkan wrapper library (result checking).
package net.prismclient.vulkan.api.internal.vk

import net.prismclient.vulkan.api.core.VulkanResultException
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10.VK_SUCCESS
import java.nio.LongBuffer

fun checkVulkanResult(result: Int, operation: String): Int {
    if (result != VK_SUCCESS) throw VulkanResultException(result, operation)
    return result
}

internal inline fun createHandle(operation: String, create: (MemoryStack, LongBuffer) -> Int): Long =
    MemoryStack.stackPush().use { stack ->
        val handle = stack.mallocLong(1)
        checkVulkanResult(create(stack, handle), operation)
        handle[0]
    }
