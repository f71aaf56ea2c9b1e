/*
 * Records and submits one-off GPU command buffers, usually uploads, and frees their upload buffers
 * once the GPU has finished with them. beginCommands hands out a buffer, reusing a recycled one
 * when it can, and submitCommands ends recording, submits it and queues an UploadSubmission. Both
 * calls first run retireCompletedUploads, which recycles finished entries. The synchronized
 * methods share the two deques, and the companion object gives each queue address its own lock.
 */
package gg.quavitia.graphite.queue

import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GraphiteGpuBuffer
import gg.quavitia.graphite.queue.GraphiteCmdPool.GraphiteCmdBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.device.Queue
import net.prismclient.vulkan.api.device.QueueSubmission
import net.prismclient.vulkan.api.device.submit
import net.prismclient.vulkan.api.sync.Fence
import net.prismclient.vulkan.api.sync.SemaphoreSignal
import net.prismclient.vulkan.api.sync.TimelineSemaphore
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

class GraphiteQueue(
    val apiQueue: Queue = GraphiteVK.graphicsQueue,
    private val apiCommandPool: CommandPool = GraphiteVK.commandPool,
) {
    /**
     * Completion is checked by timeline value when both timeline fields are set, otherwise by
     * fence; with neither set, the entry counts as finished at once.
     */
    private data class UploadSubmission(
        val graphiteCmdBuffer: GraphiteCmdBuffer,
        val fence: Fence?,
        val timeline: TimelineSemaphore?,
        val timelineValue: Long?,
        val uploads: List<GraphiteGpuBuffer>,
    )

    /**
     * Buffers whose submissions have finished; beginCommands takes the oldest first.
     */
    private val reusableUploadGraphiteCmdBuffers = ArrayDeque<GraphiteCmdBuffer>()
    private val inFlightUploads = ArrayDeque<UploadSubmission>()

    @Synchronized
    fun beginCommands(): GraphiteCmdBuffer {
        /**
         * While recording is active, the current buffer is returned without retiring uploads or
         * taking a recycled buffer.
         */
        if (GraphiteInterop.isRecording()) {
            return GraphiteCmdPool.current()
        }

        retireCompletedUploads()

        val reusable = if (reusableUploadGraphiteCmdBuffers.isEmpty()) {
            null
        } else {
            reusableUploadGraphiteCmdBuffers.removeFirst()
        }

        return GraphiteCmdPool.singleUse(
            reusable = reusable,
            commandPool = apiCommandPool,
        )
    }

    @Synchronized
    fun submitCommands(
        graphiteCmdBuffer: GraphiteCmdBuffer?,
        uploads: List<GraphiteGpuBuffer> = emptyList(),
        signalSemaphore: TimelineSemaphore? = null,
        signalValue: Long? = null,
    ): Long {
        retireCompletedUploads()

        // A null buffer submits nothing and returns 0; a submitted buffer returns 1.
        val recorded = graphiteCmdBuffer?.endRecording() ?: return 0L

        // The semaphore and the value must both be given; with only one, a fence tracks completion
        // and the stored timeline is null.
        val timelineSignal = if (signalSemaphore != null && signalValue != null) {
            SemaphoreSignal(
                semaphore = signalSemaphore,
                value = signalValue,
            )
        } else {
            null
        }

        // A fence is only needed when no timeline semaphore tracks completion
        val fence = if (timelineSignal != null) {
            null
        } else {
            GraphiteVK.device.createFence(signaled = false)
        }

        submit(apiQueue,
            listOf(
                QueueSubmission(
                    commandBuffers = listOf(recorded),
                    signals = if (timelineSignal != null) listOf(timelineSignal) else emptyList(),
                )
            ),
            fence = fence,
        )

        // Ownership of the upload buffers passes here: they stay open until retireCompletedUploads
        // closes them.
        inFlightUploads.addLast(
            UploadSubmission(
                graphiteCmdBuffer = graphiteCmdBuffer,
                fence = fence,
                timeline = if (timelineSignal != null) signalSemaphore else null,
                timelineValue = signalValue,
                uploads = uploads,
            )
        )

        return 1L
    }

    // Frees uploads whose submission has finished on the GPU and recycles their command buffers
    private fun retireCompletedUploads() {
        val iterator = inFlightUploads.iterator()
        while (iterator.hasNext()) {
            val submission = iterator.next()
            // For example, a submission signalling value 5 counts as finished once the semaphore
            // reads 5 or more.
            val completed = when {
                submission.timeline != null && submission.timelineValue != null ->
                    submission.timeline.value() >= submission.timelineValue
                submission.fence != null -> submission.fence.isSignaled()
                else -> true
            }

            // Unfinished entries are skipped rather than ending the scan, so later entries that
            // have finished are still retired.
            if (!completed) {
                continue
            }

            submission.uploads.forEach { it.close() }
            reusableUploadGraphiteCmdBuffers.addLast(submission.graphiteCmdBuffer)
            submission.fence?.close()
            iterator.remove()
        }
    }

    companion object {
        val QUEUE_LOCKS = ConcurrentHashMap<Long, Any>()

        fun withQueueLock(queueAddress: Long, action: Runnable) {
            // computeIfAbsent makes exactly one lock object per address, so every caller using the
            // same address shares that lock.
            val lock = QUEUE_LOCKS.computeIfAbsent(queueAddress) { Any() }
            synchronized(lock) {
                action.run()
            }
        }

    }

}
