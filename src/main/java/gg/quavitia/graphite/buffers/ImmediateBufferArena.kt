/*
 * Hands out offsets into a list of GraphiteGpuBuffer pages by bump allocation: append copies data
 * into the current page and moves on to the next page when the data does not fit, creating pages
 * on demand. reset rewinds every page so the same buffers are reused from the start. A page
 * smaller than a request is swapped for a larger one, and the old buffer is handed to Frame for
 * deferred release.
 */
package gg.quavitia.graphite.buffers

import gg.quavitia.graphite.frame.Frame

import java.nio.ByteBuffer

class ImmediateBufferArena(
    private val usage: Int,
    private val pageBytes: Long
) {
    data class Allocation(
        val buffer: GraphiteGpuBuffer,
        val offset: Long
    )

    /**
     * capacityBytes equals the buffer's initial capacity, so appends within it never make the
     * buffer grow; usedBytes mirrors the buffer's writePosition.
     */
    private data class Page(
        val buffer: GraphiteGpuBuffer,
        val capacityBytes: Long,
        var usedBytes: Long = 0L
    )

    private val pages = mutableListOf<Page>()
    private var currentPageIndex = 0

    fun reset() {
        currentPageIndex = 0
        pages.forEach { page ->
            page.usedBytes = 0L
            page.buffer.reset()
        }
    }

    fun append(source: ByteBuffer, byteCount: Int): Allocation {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) {
            // A zero-byte append reports the current end of the page without advancing.
            val page = currentPage(requiredBytes = 0)
            return Allocation(page.buffer, page.usedBytes)
        }

        var page = currentPage(requiredBytes = byteCount)
        // Example: with 256 KiB pages and 200 KiB used, a 100 KiB append moves on to the next
        // page.
        if (page.usedBytes + byteCount > page.capacityBytes) {
            currentPageIndex += 1
            page = currentPage(requiredBytes = byteCount)
        }

        val offset = page.usedBytes
        page.buffer.append(source, byteCount)
        page.usedBytes += byteCount.toLong()
        return Allocation(page.buffer, offset)
    }

    private fun currentPage(requiredBytes: Int): Page {
        while (pages.size <= currentPageIndex) pages += Page(GraphiteGpuBuffer(usage, pageCapacity(requiredBytes)), pageCapacity(requiredBytes))
        var page = pages[currentPageIndex]
        val requiredCapacity = pageCapacity(requiredBytes)
        // Pages too small for the request are replaced by a larger one; the old one lives until the frame's draws are done.
        if (page.capacityBytes < requiredCapacity) {
            Frame.deferUploadRelease(page.buffer)
            page = Page(GraphiteGpuBuffer(usage, requiredCapacity), requiredCapacity)
            pages[currentPageIndex] = page
        }
        return page
    }

    private fun pageCapacity(requiredBytes: Int): Long {
        var capacity = pageBytes.coerceAtLeast(256L * 1024L)
        while (capacity < requiredBytes) capacity = capacity shl 1
        return capacity
    }
}
