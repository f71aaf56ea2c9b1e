/*
 * Keeps a persistently mapped, host-visible, host-coherent Vulkan buffer that callers fill from
 * CPU memory, either replacing its contents from offset zero with upload or bump-appending with
 * append, which returns each chunk's offset. Every write first passes through ensureCapacity,
 * which swaps in a larger buffer and memory when the request does not fit, copies the already
 * appended bytes only for append, and maps the new memory. Replaced allocations go to the frame
 * for deferred release while a frame is recording, and otherwise stay here until close.
 * writePosition is the shared cursor, and reset and allocate move it without touching memory.
 */
package gg.quavitia.graphite.buffers

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.Frame

import java.nio.ByteBuffer

import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.BufferConfig
import net.prismclient.vulkan.api.memory.DeviceMemory
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags

import org.lwjgl.system.MemoryUtil

/**
 * usage is passed unchanged as the usage of every buffer created here, and an initialCapacity
 * below 256 KiB is raised to 256 KiB when sizing.
 */
class GraphiteGpuBuffer(
    private val usage: Int,
    private val initialCapacity: Long = 256L * 1024L
) : AutoCloseable {
    private var buffer: Buffer? = null
    private var memory: DeviceMemory? = null
    private var capacity = 0L
    /**
     * Count of valid bytes from offset zero; append writes at this position, and a growing append
     * preserves this many bytes.
     */
    private var writePosition = 0L
    private var mappedMemory: ByteBuffer? = null
    /**
     * Allocations replaced while no frame was recording; they are closed only in close.
     */
    private val retiredAllocations = mutableListOf<RetiredAllocation>()

    val handle: Buffer
        get() = buffer ?: throw IllegalArgumentException("Buffer has not been allocated.")

    /**
     * Overwrites from offset zero and sets the cursor to byteCount; growth copies nothing because
     * the old contents are being replaced. A zero count only empties the buffer logically, without
     * allocating.
     */
    fun upload(source: ByteBuffer, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) {
            writePosition = 0L
            return
        }

        ensureCapacity(byteCount.toLong(), preserveExisting = false)
        write(source, byteCount, 0L)
        writePosition = byteCount.toLong()
    }

    /**
     * Example: after appends of 100 and 50 bytes, a third append of 30 returns 150 and leaves
     * writePosition at 180; a zero count returns the cursor without writing.
     */
    fun append(source: ByteBuffer, byteCount: Int): Long {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) return writePosition

        val offset = writePosition
        val required = offset + byteCount
        // Old bytes need copying into a grown buffer only when earlier data sits before this
        // chunk.
        ensureCapacity(required, preserveExisting = offset > 0L)
        write(source, byteCount, offset)
        writePosition = required
        return offset
    }

    /**
     * Reserves byteCount bytes from offset zero without writing them; growing here drops the
     * previous contents.
     */
    fun allocate(byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount > 0) {
            ensureCapacity(byteCount.toLong(), preserveExisting = false)
        }
        writePosition = byteCount.toLong()
    }

    fun reset() {
        writePosition = 0L
    }

    /**
     * Copies the first byteCount bytes of the mapping into raw memory at destination, whatever
     * writePosition is; a count beyond the mapped capacity makes limit throw.
     */
    fun read(destination: Long, byteCount: Int) {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        require(destination != MemoryUtil.NULL) { "destination must not be NULL." }
        val source = mappedMemory ?: throw IllegalArgumentException("Buffer has not been allocated.")
        source.duplicate().apply {
            position(0)
            limit(byteCount)
            MemoryUtil.memCopy(MemoryUtil.memAddress(slice()), destination, byteCount.toLong())
        }
    }

    private fun ensureCapacity(required: Long, preserveExisting: Boolean) {
        // A buffer that is big enough is kept, so capacity never shrinks.
        if (buffer != null && capacity >= required) return

        val previousBuffer = buffer
        val previousMemory = memory
        val previousCapacity = capacity
        // coerceAtMost stops the copy from reading past the old allocation's end.
        val bytesToPreserve = if (preserveExisting) writePosition.coerceAtMost(previousCapacity) else 0L
        val nextCapacity = nextCapacity(required)
        val nextBuffer = GraphiteVK.device.createBuffer(BufferConfig(nextCapacity, usage))
        val requirements = nextBuffer.memoryRequirements()
        val memoryType = GraphiteVK.device.findMemoryType(
            requirements.memoryTypeBits,
            MemoryPropertyFlags.hostVisible + MemoryPropertyFlags.hostCoherent,
            MemoryPropertyFlags.hostCached
        )
        val nextMemory = GraphiteVK.device.allocateMemory(requirements.size, memoryType)
        nextBuffer.bindMemory(nextMemory)

        if (bytesToPreserve > 0L && previousBuffer != null && previousMemory != null) {
            preserveBytes(nextMemory, bytesToPreserve)
        }
        // The old allocation may still be referenced by in-flight commands, so it is released later.
        if (previousBuffer != null && previousMemory != null) retireAllocation(previousBuffer, previousMemory)
        else {
            previousBuffer?.close()
            previousMemory?.close()
        }

        buffer = nextBuffer
        memory = nextMemory
        capacity = nextCapacity
        // The mapping covers the whole capacity so write can reach any offset below it; it is
        // replaced last because preserveBytes reads through the old mapping.
        mappedMemory = nextMemory.mapPersistent(0L, nextCapacity)
    }

    private fun write(source: ByteBuffer, byteCount: Int, offset: Long) {
        // view throws when source holds fewer than byteCount bytes in total.
        val input = view(source, byteCount)
        require(offset + byteCount <= Int.MAX_VALUE) { "Buffer offset must fit within a JVM ByteBuffer." }
        val start = offset.toInt()
        val target = mappedMemory ?: throw IllegalArgumentException("Buffer has not been allocated.")
        // Writing through a duplicate leaves the shared mapping's position and limit unchanged for
        // later writes and reads.
        target.duplicate().apply {
            position(start)
            limit(start + byteCount)
            put(input)
        }
    }

    private fun nextCapacity(required: Long): Long {
        // Example: with initialCapacity 100 and required 600000, the value goes 262144, 524288,
        // 1048576.
        var value = initialCapacity.coerceAtLeast(256L * 1024L)
        while (value < required) value = value shl 1
        return value
    }

    private fun preserveBytes(nextMemory: DeviceMemory, byteCount: Long) {
        require(byteCount <= Int.MAX_VALUE) { "Preserved range must fit within a JVM ByteBuffer." }
        // The staging memory is freed in finally even when mapping or copying throws.
        val temporary = MemoryUtil.memAlloc(byteCount.toInt())
        try {
            // The previous memory is still persistently mapped: its bytes are read through that mapping.
            temporary.put(view(requireNotNull(mappedMemory), byteCount.toInt()))
            temporary.flip()
            nextMemory.map(0L, byteCount) { destination ->
                destination.clear()
                destination.put(temporary.duplicate())
            }
        } finally {
            MemoryUtil.memFree(temporary)
        }
    }

    /**
     * Closes the current allocation and the locally retired ones at once; allocations handed to
     * Frame are not tracked here. After this, handle throws until a write allocates again.
     */
    override fun close() {
        buffer?.close()
        memory?.close()
        retiredAllocations.forEach(RetiredAllocation::close)
        retiredAllocations.clear()
        buffer = null
        memory = null
        mappedMemory = null
        capacity = 0L
        writePosition = 0L
    }

    private fun retireAllocation(buffer: Buffer, memory: DeviceMemory) {
        val allocation = RetiredAllocation(buffer, memory)
        // While a frame records, release waits for that frame; otherwise the allocation is kept
        // until close.
        if (Frame.isRecording) Frame.deferResourceRelease(allocation)
        else retiredAllocations.add(allocation)
    }

    private data class RetiredAllocation(
        val buffer: Buffer,
        val memory: DeviceMemory
    ) : AutoCloseable {
        override fun close() {
            buffer.close()
            memory.close()
        }
    }

    companion object {
        // Falls back to the start of the source buffer when fewer than byteCount bytes remain.
        fun view(source: ByteBuffer, byteCount: Int): ByteBuffer {
            val duplicate = source.duplicate()
            when {
                duplicate.remaining() >= byteCount -> duplicate.limit(duplicate.position() + byteCount)
                duplicate.capacity() >= byteCount -> {
                    duplicate.clear()
                    duplicate.limit(byteCount)
                }
                else ->
                    throw IllegalArgumentException("Source buffer does not contain $byteCount bytes.")
            }

            return duplicate.slice()
        }
    }
}
