/*
 * Tests GraphiteGpuBuffer.view, which takes a byte range from a ByteBuffer, and
 * ImmediateBufferArena, which packs appended blocks into page-sized GPU buffers. The arena places
 * each block at the current page's next offset and opens a new page when a block does not fit.
 * After reset it starts again from its first page. The last case runs between beginFrame and
 * endFrame on Renderer.instance, and the frame is ended in finally.
 */
package gg.quavitia.graphite.buffers

import gg.quavitia.graphite.Game
import gg.quavitia.graphite.render.Renderer
import java.nio.ByteBuffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT

class BuffersTest {
    @Test
    fun `view takes the remaining bytes, else the buffer's start, else fails`() {
        val source = ByteBuffer.allocate(8).apply { repeat(8) { put(it.toByte()) } }
        // Reads by absolute index, so listing leaves the buffer's position unchanged.
        fun ByteBuffer.list() = List(remaining()) { get(position() + it).toInt() }
        source.position(2)
        assertEquals(listOf(2, 3, 4), GraphiteGpuBuffer.view(source, 3).list())
        source.position(6)
        // At position 6 only 2 bytes remain, fewer than 4, so the view falls back to bytes 0 to 3
        // and the source position stays at 6. A length of 9 exceeds the whole 8-byte buffer and is
        // rejected.
        assertEquals(listOf(0, 1, 2, 3), GraphiteGpuBuffer.view(source, 4).list())
        assertEquals(6, source.position())
        assertThrows<IllegalArgumentException> { GraphiteGpuBuffer.view(source, 9) }
    }

    @Test
    fun `immediate arena fills a page, moves to the next, and reuses its pages after reset`() {
        Game.client
        val page = 256 * 1024
        val arena = ImmediateBufferArena(VK_BUFFER_USAGE_VERTEX_BUFFER_BIT, page.toLong())
        val data = ByteBuffer.allocateDirect(page)
        val first = arena.append(data, 200 * 1024)
        assertEquals(0L, first.offset)
        val second = arena.append(data, 40 * 1024)
        assertSame(first.buffer, second.buffer)
        assertEquals(200L * 1024, second.offset)
        // 200 + 40 KiB leaves 16 KiB of the 256 KiB page, too little for 100 KiB, so the block
        // goes into a new buffer at offset 0.
        val next = arena.append(data, 100 * 1024)
        assertNotSame(first.buffer, next.buffer)
        assertEquals(0L, next.offset)
        // A zero-length block gets the current offset, 100 KiB, on the current page.
        val empty = arena.append(data, 0)
        assertSame(next.buffer, empty.buffer)
        assertEquals(100L * 1024, empty.offset)
        assertThrows<IllegalArgumentException> { arena.append(data, -1) }

        arena.reset()
        val again = arena.append(data, 8)
        assertSame(first.buffer, again.buffer)
        assertEquals(0L, again.offset)
        first.buffer.close()
        next.buffer.close()

        // a block larger than the page replaces it; the block already on it keeps its buffer while the frame runs
        Renderer.instance.beginFrame()
        try {
            val fresh = ImmediateBufferArena(VK_BUFFER_USAGE_VERTEX_BUFFER_BIT, page.toLong())
            val small = fresh.append(ByteBuffer.allocateDirect(1).put(0, 42), 1)
            val large = fresh.append(ByteBuffer.allocateDirect(page + 1), page + 1)
            assertNotSame(small.buffer, large.buffer)
            val byte = MemoryUtil.memAlloc(1)
            small.buffer.read(MemoryUtil.memAddress(byte), 1)
            assertEquals(42, byte.get(0).toInt().also { MemoryUtil.memFree(byte) })
            large.buffer.close()
        } finally {
            Renderer.instance.endFrame()
        }
    }
}
