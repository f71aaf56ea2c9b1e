package gg.quavitia.graphite.device

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.queue.GraphiteQueue

// First read while GraphiteVK is still initializing, so only its members above the transfer worker start are used.
object DeviceManager {
    @JvmField
    val transferGraphiteQueue = GraphiteQueue(GraphiteVK.uploadQueue, GraphiteVK.uploadCommandPool)

    fun getTransferGraphiteQueue(): GraphiteQueue = transferGraphiteQueue

    fun hasDedicatedTransferQueue(): Boolean = GraphiteVK.hasDedicatedTransferQueue
}
