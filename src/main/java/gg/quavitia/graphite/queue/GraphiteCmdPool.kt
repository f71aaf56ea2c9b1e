/*
 * Hands out command buffers for one-off recording, wrapped in GraphiteCmdBuffer. While the interop
 * layer is already recording, singleUse returns its active buffer. Otherwise it resets and
 * restarts a reusable wrapper, or allocates a new primary buffer from the pool and begins it.
 * Callers finish with endRecording, which ends and clears the recorder so the wrapper can be
 * passed back as reusable.
 */
package gg.quavitia.graphite.queue

import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteVK
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.interop.RawHandles
import org.lwjgl.vulkan.VkCommandBuffer

class GraphiteCmdPool {
    companion object {
        /**
         * Wraps only the interop's raw handle, with no API buffer or recorder, so endRecording on
         * it returns null.
         */
        fun current(): GraphiteCmdBuffer = GraphiteCmdBuffer(null, GraphiteInterop.commandBuffer(), null)

        fun singleUse(
            reusable: GraphiteCmdBuffer? = null,
            commandPool: CommandPool = GraphiteVK.commandPool,
        ): GraphiteCmdBuffer {
            if (GraphiteInterop.isRecording()) {
                return current()
            }

            // Reuse a previously allocated command buffer when one is available
            if (reusable != null) {
                val existing = reusable.apiCommandBuffer
                // A wrapper from current() has no API buffer, so it falls through to a fresh
                // allocation.
                if (existing != null) {
                    existing.reset(true)
                    reusable.recorder = existing.begin()
                    return reusable
                }
            }

            val commandBuffer: CommandBuffer = commandPool.allocatePrimary()
            val recorder = commandBuffer.begin()

            return GraphiteCmdBuffer(commandBuffer, RawHandles.vkCommandBuffer(commandBuffer), recorder)
        }
    }

    class GraphiteCmdBuffer(
        val apiCommandBuffer: CommandBuffer?,
        @JvmField val handle: VkCommandBuffer?,
        var recorder: CommandRecorder?,
    ) {
        fun endRecording(): CommandBuffer? {
            val recorded = recorder?.end()
            recorder = null
            return recorded
        }
    }
}
