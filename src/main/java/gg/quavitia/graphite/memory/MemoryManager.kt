package gg.quavitia.graphite.memory

import gg.quavitia.graphite.GraphiteVK
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.JvmStatic

/**
 * Memory Manager
 * Defers closing resources until enough frames have passed for them to be out of use.
 */
object MemoryManager {

    private data class PendingFree(
        val resource: AutoCloseable,
        var framesRemaining: Int
    )

    private val pendingFrees = ConcurrentLinkedQueue<PendingFree>()

    @JvmStatic
    fun getInstance(): MemoryManager = this

    fun addToFreeable(resource: AutoCloseable?) {
        if (resource != null) {
            pendingFrees.add(PendingFree(resource, GraphiteVK.swapchain.images.size.coerceAtLeast(2)))
        }
    }

    fun flushPendingFrees() {
        if (pendingFrees.isEmpty()) return

        val retained = mutableListOf<PendingFree>()
        while (true) {
            val pf = pendingFrees.poll() ?: break
            pf.framesRemaining--
            if (pf.framesRemaining <= 0) {
                try {
                    pf.resource.close()
                } catch (e: Exception) {
                    // Ignore close exceptions during cleanup
                }
            } else {
                retained.add(pf)
            }
        }
        pendingFrees.addAll(retained)
    }

    /**
     * Native memory in megabytes; not tracked, always 0.
     */
    val nativeMemoryMB: Long
        get() = 0L

    /**
     * Device memory in megabytes; not tracked, always 0.
     */
    val allocatedDeviceMemoryMB: Long
        get() = 0L
}
