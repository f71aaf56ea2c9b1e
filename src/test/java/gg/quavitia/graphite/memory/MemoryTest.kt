/*
 * Checks that resources queued for release close only after enough frames have passed. Counted
 * records how often it is closed. The tests queue it through Frame.deferResourceRelease and
 * MemoryManager.addToFreeable, then advance frames or flush pending frees and check the count.
 */
package gg.quavitia.graphite.memory

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.Frame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MemoryTest {
    private class Counted : AutoCloseable {
        var closed = 0

        override fun close() {
            closed++
        }
    }

    @Test
    fun `deferred frees close once their frames have passed`() {
        Game.client
        val slots = GraphiteVK.swapchain.images.size
        val outside = Counted()
        Frame.deferResourceRelease(outside)
        assertEquals(1, outside.closed, "no frame recording: closed at once")

        val inFrame = Counted()
        val managed = Counted()
        Game.capture {
            Frame.deferResourceRelease(inFrame)
            MemoryManager.addToFreeable(managed)
        }
        // With 3 swapchain images, two frames leave inFrame open and the third closes it, so a
        // release made in a frame waits one full round of slots.
        Game.frames(slots - 1)
        assertEquals(0, inFrame.closed)
        Game.frames()
        assertEquals(1, inFrame.closed, "closed when its frame slot comes round")
        // maxOf(2, slots) - slots is 0 unless there is one image; then one more frame makes up the
        // manager's maxOf(2, slots) countdown.
        Game.frames(maxOf(2, slots) - slots)
        assertEquals(1, managed.closed)
    }

    @Test
    fun `memory manager counts down frames, skipping nulls and close errors`() {
        Game.client
        val frames = maxOf(2, GraphiteVK.swapchain.images.size)
        val resource = Counted()
        MemoryManager.addToFreeable(null)
        MemoryManager.addToFreeable { throw IllegalStateException("close failed") }
        MemoryManager.addToFreeable(resource)
        // The null and the throwing closer must not stop the countdown: resource closes on exactly
        // the last flush, and one more flush does not close it again.
        repeat(frames - 1) { MemoryManager.flushPendingFrees() }
        assertEquals(0, resource.closed)
        MemoryManager.flushPendingFrees()
        assertEquals(1, resource.closed)
        MemoryManager.flushPendingFrees()
        assertEquals(1, resource.closed)
    }
}
