// Stands in for the unavailable net.prismclient.vulkan wrapper library (fences and semaphores).
package net.prismclient.vulkan.api.sync

import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK12.vkGetSemaphoreCounterValue
import org.lwjgl.vulkan.VK12.vkWaitSemaphores
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkSemaphoreWaitInfo

abstract class Semaphore internal constructor(protected val device: VkDevice, internal val handle: Long) {
    fun close() = vkDestroySemaphore(device, handle, null)
}

class BinarySemaphore internal constructor(device: VkDevice, handle: Long) : Semaphore(device, handle)

class TimelineSemaphore internal constructor(device: VkDevice, handle: Long) : Semaphore(device, handle) {
    fun value(): Long = stackPush().use { stack ->
        val value = stack.mallocLong(1)
        checkVulkanResult(vkGetSemaphoreCounterValue(device, handle, value), "vkGetSemaphoreCounterValue")
        value[0]
    }

    fun waitFor(value: Long, timeoutNanos: Long) = stackPush().use { stack ->
        val info = VkSemaphoreWaitInfo.calloc(stack).`sType$Default`().semaphoreCount(1).pSemaphores(stack.longs(handle)).pValues(stack.longs(value))
        checkVulkanResult(vkWaitSemaphores(device, info, timeoutNanos), "vkWaitSemaphores")
    }
}

class Fence internal constructor(private val device: VkDevice, internal val handle: Long) {
    @JvmName("waitFence")
    fun wait() {
        checkVulkanResult(vkWaitForFences(device, handle, true, -1L), "vkWaitForFences")
    }

    fun reset() {
        checkVulkanResult(vkResetFences(device, handle), "vkResetFences")
    }

    fun isSignaled(): Boolean = vkGetFenceStatus(device, handle) == VK_SUCCESS

    fun close() = vkDestroyFence(device, handle, null)
}

/** For a binary semaphore the value is ignored. */
data class SemaphoreSignal(val semaphore: Semaphore, val value: Long = 0L)

data class SemaphoreWait(val semaphore: Semaphore, val stageMask: PipelineStageMask, val value: Long = 0L)
