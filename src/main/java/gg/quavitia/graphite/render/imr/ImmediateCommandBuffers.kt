/*
 * Gathers immediate transfer work into one command buffer that is started lazily. Each submit goes
 * to the transfer queue with a rising value to signal on uploadTimeline. Work must be recorded
 * through getOrStartCommandBuffer before a submit has anything to send, and each submit clears the
 * current buffer. prepareUploadsForFrameSubmit flushes pending work and returns the timeline value
 * a frame submit should wait on, or 0 when no wait is needed. The counters are atomic, but
 * currentCmdBuffer is a plain field.
 */
package gg.quavitia.graphite.render.imr

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.device.DeviceManager
import gg.quavitia.graphite.queue.GraphiteCmdPool
import gg.quavitia.graphite.queue.GraphiteQueue
import gg.quavitia.graphite.render.textures.GraphiteImage
import net.prismclient.vulkan.api.sync.TimelineSemaphore
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class ImmediateCommandBuffers {
    private val graphiteQueue: GraphiteQueue = DeviceManager.getTransferGraphiteQueue()
    val uploadTimeline: TimelineSemaphore = GraphiteVK.device.createTimelineSemaphore(0)

    /**
     * Each submit increments this, so signal values are unique and start at 1.
     */
    private val nextUploadValue = AtomicLong()
    private val lastSubmittedValue = AtomicLong()
    /**
     * This is the highest value already waited on or already returned for a frame submit. Values
     * at or below it need no further wait.
     */
    private val lastPreparedValue = AtomicLong()

    private var currentCmdBuffer: GraphiteCmdPool.GraphiteCmdBuffer? = null

    fun submitCommands() {
        submitCommands(false)
    }

    fun submitCommandsAndWait() {
        submitCommands(true)
    }

    private fun submitCommands(waitForCompletion: Boolean): Long {
        // With no recorded work nothing is submitted and 0 is returned. The buffer is cleared
        // first so that the next getOrStartCommandBuffer begins a fresh one.
        val commandBuffer = currentCmdBuffer ?: return 0L
        currentCmdBuffer = null

        // Image uploads pending in GraphiteImage are drained and submitted together with this
        // buffer.
        val uploads = GraphiteImage.drainPendingImmediateUploads()
        val signalValue = nextUploadValue.incrementAndGet()

        graphiteQueue.submitCommands(commandBuffer, uploads, uploadTimeline, signalValue)
        // Accumulating with max keeps the value from moving backwards if submits race.
        lastSubmittedValue.accumulateAndGet(signalValue) { current, update -> max(current, update) }

        if (waitForCompletion) {
            // Blocks with no timeout, then marks the value as prepared so that
            // prepareUploadsForFrameSubmit won't return it again.
            uploadTimeline.waitFor(signalValue, Long.MAX_VALUE)
            lastPreparedValue.accumulateAndGet(signalValue) { current, update -> max(current, update) }
        }

        return if (DeviceManager.hasDedicatedTransferQueue()) signalValue else 0L
    }

    fun getOrStartCommandBuffer(): GraphiteCmdPool.GraphiteCmdBuffer {
        if (currentCmdBuffer == null) currentCmdBuffer = graphiteQueue.beginCommands()
        return currentCmdBuffer!!
    }

    fun getCommandBuffer(): GraphiteCmdPool.GraphiteCmdBuffer? = currentCmdBuffer

    fun prepareUploadsForFrameSubmit(): Long {
        val submittedValue = submitCommands(false)
        if (!DeviceManager.hasDedicatedTransferQueue()) return 0L

        // An earlier submit that was never waited on still counts. For example, with 5 submitted
        // and 3 prepared the call returns 5. A later call with no new work then returns 0 because
        // 5 ≤ 5.
        val waitValue = max(submittedValue, lastSubmittedValue.get())
        while (true) {
            val previous = lastPreparedValue.get()
            if (waitValue <= previous) return 0L
            // If another caller changed the value first, the compare-and-set fails and the loop
            // reads it again, so each value is returned at most once.
            if (lastPreparedValue.compareAndSet(previous, waitValue)) return waitValue
        }
    }

    companion object {
        @JvmField
        val INSTANCE = ImmediateCommandBuffers()
    }
}
