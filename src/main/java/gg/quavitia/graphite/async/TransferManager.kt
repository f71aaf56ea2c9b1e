/*
 * Holds a bounded queue of transfer tasks and starts TransferWorker on demand. Producers call
 * submit, which blocks while all 2048 slots are full.
 */
package gg.quavitia.graphite.async

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object TransferManager {
    private val transferWorker = TransferWorker()
    private val transferWorkerStarted = AtomicBoolean(false)
    val tasks: ArrayBlockingQueue<TransferTask> = ArrayBlockingQueue(2048)

    fun startTransferWorker() {
        // compareAndSet ensures that repeated or concurrent calls start the worker thread only
        // once.
        if (transferWorkerStarted.compareAndSet(false, true)) {
            transferWorker.start()
        }
    }

    @JvmStatic
    fun submit(task: TransferTask) {
        try {
            tasks.put(task)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag before rethrowing, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt()
            throw IllegalStateException("Interrupted while submitting transfer task", e)
        }
    }
}
