/*
 * Runs a daemon thread that takes transfer tasks from TransferManager.tasks and records them into
 * one reusable command buffer on the transfer queue, with each submit waited on before the next
 * batch begins. Buffer tasks become plain buffer copies. Image tasks are first converted into a
 * persistently mapped 64 MiB host-coherent staging buffer, then copied into the image between
 * layout barriers. A fence task ends the current batch and signals the caller's fence. The command
 * buffer, the staging buffer and its offset are owned by this thread alone, and each batch resets
 * the offset to zero.
 */
package gg.quavitia.graphite.async

import gg.quavitia.graphite.device.DeviceManager
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.queue.GraphiteQueue
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue
import net.prismclient.vulkan.api.command.CommandBuffer
import net.prismclient.vulkan.api.command.CommandPool
import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.flags.CommandPoolFlags
import net.prismclient.vulkan.api.types.flags.MemoryPropertyFlags
import org.apache.logging.log4j.LogManager
import org.lwjgl.system.MemoryStack
import org.lwjgl.vulkan.VK10
import org.lwjgl.vulkan.VkBufferCopy
import org.lwjgl.vulkan.VkBufferCreateInfo
import org.lwjgl.vulkan.VkBufferImageCopy
import org.lwjgl.vulkan.VkFenceCreateInfo
import org.lwjgl.vulkan.VkImageMemoryBarrier
import org.lwjgl.vulkan.VkMemoryAllocateInfo
import org.lwjgl.vulkan.VkMemoryRequirements
import org.lwjgl.vulkan.VkSubmitInfo

/**
 * Property initializers and init blocks run in source order, so the pool and command buffer exist
 * before the second init block creates the staging buffer and fence; `device` must already be
 * usable when this is constructed.
 */
class TransferWorker : Thread("Minerva-Transfer-Worker") {
    private val logger = LogManager.getLogger("Transfer/Worker")

    init {
        isDaemon = true
    }

    private val transferPool: CommandPool = device.createCommandPool(
        DeviceManager.transferGraphiteQueue.apiQueue.familyIndex,
        CommandPoolFlags.resetCommandBuffer + CommandPoolFlags.transient
    )
    private val cmd: CommandBuffer = transferPool.allocatePrimary()

    private lateinit var recorder: CommandRecorder
    private var stagingBuffer = 0L
    private var stagingMemory = 0L
    private var mappedStaging: ByteBuffer? = null
    /**
     * Internal fence used when a batch carries no caller fence; it is reset after each wait so the
     * next submit can reuse it.
     */
    private var submitFence = VK10.VK_NULL_HANDLE
    /**
     * Bytes of the staging buffer already filled by image uploads recorded in the current batch.
     */
    private var stagingOffset = 0L

    companion object {
        /**
         * 64 MiB, which is 67,108,864 bytes: a 4096 x 4096 image at 4 bytes per pixel fills it
         * exactly.
         */
        private const val STAGING_SIZE = 64L * 1024 * 1024
        private const val MAX_BATCH_TRANSFERS = 2048

        /**
         * Writes each pixel low byte first, so 0xFF102030 becomes the bytes 0x30, 0x20, 0x10,
         * 0xFF, which is B, G, R, A.
         */
        private fun writeArgbPixelsAsBgra(dst: ByteBuffer, pixels: IntArray) {
            for (pixel in pixels) {
                dst.put((pixel and 0xFF).toByte())
                dst.put(((pixel ushr 8) and 0xFF).toByte())
                dst.put(((pixel ushr 16) and 0xFF).toByte())
                dst.put(((pixel ushr 24) and 0xFF).toByte())
            }
        }
    }

    init {
        createStagingBuffer()
        createSubmitFence()
    }

    override fun run() {
        try {
            val queue = TransferManager.tasks
            // take() blocks until a task arrives, and errors in one batch are logged so the thread
            // keeps serving later tasks.
            while (!currentThread().isInterrupted) {
                val firstTask = queue.take()
                try {
                    processTasks(queue, firstTask)
                } catch (throwable: Throwable) {
                    logger.error("Transfer worker task processing failed", throwable)
                }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that take() cleared, then lets the thread end.
            currentThread().interrupt()
        }
    }

    // Drains the queue into one command buffer; a fence task, the batch limit or a full staging buffer forces a submit.
    private fun processTasks(queue: BlockingQueue<TransferTask>, firstTask: TransferTask) {
        var task: TransferTask? = firstTask
        var recording = false
        var recordedTransfers = 0
        while (task != null) {
            when (task) {
                is TransferTask.BufferTransferTask -> {
                    if (!recording) {
                        beginCommandBuffer()
                        recording = true
                    }
                    recordBufferCopy(task)
                    recordedTransfers++
                }

                is TransferTask.ImageTransferTask -> {
                    // For example, a 256 x 128 upload needs 131,072 bytes of staging space.
                    val transferSize = task.width * task.height * 4
                    check(transferSize <= STAGING_SIZE) {
                        "Image transfer exceeds staging buffer capacity ($transferSize > $STAGING_SIZE)"
                    }
                    // If 60 MiB is already used and this image needs 8 MiB, the pending batch is
                    // submitted first so the image starts at offset zero.
                    if (recording && stagingOffset + transferSize > STAGING_SIZE) {
                        flushRecordedCommands(VK10.VK_NULL_HANDLE)
                        recording = false
                        recordedTransfers = 0
                    }
                    if (!recording) {
                        beginCommandBuffer()
                        recording = true
                    }
                    recordImageUpload(task, transferSize)
                    recordedTransfers++
                }

                is TransferTask.FenceTransferTask -> {
                    // An empty command buffer is still begun and submitted so that the caller's
                    // fence gets signalled even when nothing is pending.
                    if (!recording) {
                        beginCommandBuffer()
                    }
                    flushRecordedCommands(task.fence)
                    recording = false
                    recordedTransfers = 0
                }
            }

            // Caps one submit at 2048 copies, after which a new batch begins with the next task.
            if (recording && recordedTransfers >= MAX_BATCH_TRANSFERS) {
                flushRecordedCommands(VK10.VK_NULL_HANDLE)
                recording = false
                recordedTransfers = 0
            }

            // poll() does not block, so the loop ends once the queue is empty and any remaining
            // recording is flushed below.
            task = queue.poll()
        }

        if (recording) {
            flushRecordedCommands(VK10.VK_NULL_HANDLE)
        }
    }

    private fun beginCommandBuffer() {
        cmd.reset()
        stagingOffset = 0 // each batch starts at the staging buffer's start, also after a batch that failed before its submit
        recorder = cmd.begin()
    }

    /**
     * Blocks until the GPU finishes, so the staging memory and the command buffer can be
     * overwritten as soon as this returns.
     */
    private fun flushRecordedCommands(signalFence: Long) {
        recorder.end()
        submitAndWait(signalFence)
        cmd.reset()
        stagingOffset = 0
    }

    private fun recordBufferCopy(task: TransferTask.BufferTransferTask) {
        MemoryStack.stackPush().use { stack ->
            val region = VkBufferCopy.calloc(1, stack)
                .size(task.size)
                .srcOffset(task.srcOffset)
                .dstOffset(task.dstOffset)
            VK10.vkCmdCopyBuffer(cmd.handle, task.srcBuffer, task.dstBuffer, region)
        }
    }

    /**
     * The image is assumed to be in SHADER_READ_ONLY_OPTIMAL before and is returned to that layout
     * after, with barriers between fragment-shader reads and the transfer write.
     */
    private fun recordImageUpload(task: TransferTask.ImageTransferTask, size: Int) {
        MemoryStack.stackPush().use { stack ->
            val staging = mappedStaging!!.slice(stagingOffset.toInt(), size)
            // With no pixel data nothing is recorded and stagingOffset is not advanced.
            val pixels = task.pixels ?: return
            writeArgbPixelsAsBgra(staging, pixels)

            val vkCmd = cmd.handle
            val barrier = VkImageMemoryBarrier.calloc(1, stack)
                .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                .newLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                .srcAccessMask(VK10.VK_ACCESS_SHADER_READ_BIT)
                .dstAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                .image(task.image)
                .subresourceRange { r ->
                    r.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                        .baseMipLevel(task.mipLevel).levelCount(1)
                        .baseArrayLayer(0).layerCount(1)
                }

            VK10.vkCmdPipelineBarrier(vkCmd, VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, 0, null, null, barrier)

            // Row length and image height of zero mean the staged rows are tightly packed at
            // exactly width pixels.
            VK10.vkCmdCopyBufferToImage(vkCmd, stagingBuffer, task.image, VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                VkBufferImageCopy.calloc(1, stack).bufferOffset(stagingOffset).bufferRowLength(0).bufferImageHeight(0)
                    .imageSubresource { s ->
                        s.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                            .mipLevel(task.mipLevel)
                            .baseArrayLayer(0).layerCount(1)
                    }
                    .imageOffset { o -> o.x(task.xOffset).y(task.yOffset).z(0) }
                    .imageExtent { e -> e.width(task.width).height(task.height).depth(1) })

            // The same barrier struct is reused with its layouts and access masks swapped for the
            // transition back.
            barrier.oldLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
            barrier.newLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
            barrier.srcAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
            barrier.dstAccessMask(VK10.VK_ACCESS_SHADER_READ_BIT)

            VK10.vkCmdPipelineBarrier(vkCmd, VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, 0, null, null, barrier)
            // Moves the next upload past this one, so uploads within a batch never overlap in
            // staging memory.
            stagingOffset += size
        }
    }

    private fun submitAndWait(signalFence: Long) {
        // A caller-supplied fence replaces the internal one, so the caller can observe completion
        // of exactly this submit.
        val completionFence = if (signalFence != VK10.VK_NULL_HANDLE) signalFence else submitFence

        MemoryStack.stackPush().use { stack ->
            val submit = VkSubmitInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_SUBMIT_INFO)
                .pCommandBuffers(stack.pointers(cmd.handle))

            val transferHandle = RawHandles.vkQueue(DeviceManager.transferGraphiteQueue.apiQueue)
            // Submits to this queue are serialized through a lock keyed on the queue handle's
            // address, which other submitters also use.
            GraphiteQueue.withQueueLock(transferHandle.address()) {
                checkVulkanResult(VK10.vkQueueSubmit(transferHandle, submit, completionFence), "Submitting queue")
            }
        }
        // Waits with no practical timeout, since Long.MAX_VALUE nanoseconds is hundreds of years.
        checkVulkanResult(VK10.vkWaitForFences(RawHandles.vkDevice(device), completionFence, true, Long.MAX_VALUE), "Waiting for fences")
        // Only the internal fence is reset; a caller's fence stays signalled for the caller to
        // check or reset.
        if (completionFence == submitFence) {
            checkVulkanResult(VK10.vkResetFences(RawHandles.vkDevice(device), submitFence), "Resetting fences")
        }
    }

    private fun createSubmitFence() {
        MemoryStack.stackPush().use { stack ->
            val fenceInfo = VkFenceCreateInfo.calloc(stack).sType(VK10.VK_STRUCTURE_TYPE_FENCE_CREATE_INFO)
            val pFence = stack.mallocLong(1)
            checkVulkanResult(VK10.vkCreateFence(RawHandles.vkDevice(device), fenceInfo, null, pFence), "Creating fence")
            submitFence = pFence[0]
        }
    }

    /**
     * Creates the buffer, binds memory that is both host-visible and host-coherent, and maps the
     * full size once; the mapping stays in place for the worker's lifetime.
     */
    private fun createStagingBuffer() {
        MemoryStack.stackPush().use { stack ->
            val bufferInfo = VkBufferCreateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO)
                .size(STAGING_SIZE)
                .usage(VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
                .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE)

            val pBuffer = stack.mallocLong(1)
            checkVulkanResult(VK10.vkCreateBuffer(RawHandles.vkDevice(device), bufferInfo, null, pBuffer), "Creating staging buffer")
            stagingBuffer = pBuffer[0]

            val memReq = VkMemoryRequirements.malloc(stack)
            VK10.vkGetBufferMemoryRequirements(RawHandles.vkDevice(device), stagingBuffer, memReq)

            val memoryType = device.findMemoryType(
                memReq.memoryTypeBits(),
                MemoryPropertyFlags.hostVisible + MemoryPropertyFlags.hostCoherent
            )

            val allocInfo = VkMemoryAllocateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                .allocationSize(memReq.size())
                .memoryTypeIndex(memoryType)

            val pMemory = stack.mallocLong(1)
            checkVulkanResult(VK10.vkAllocateMemory(RawHandles.vkDevice(device), allocInfo, null, pMemory), "Allocating memory")
            stagingMemory = pMemory[0]

            checkVulkanResult(VK10.vkBindBufferMemory(RawHandles.vkDevice(device), stagingBuffer, stagingMemory, 0), "Binding buffer memory")

            val pPtr = stack.mallocPointer(1)
            checkVulkanResult(VK10.vkMapMemory(RawHandles.vkDevice(device), stagingMemory, 0, STAGING_SIZE, 0, pPtr), "Map memory")
            mappedStaging = pPtr.getByteBuffer(0, STAGING_SIZE.toInt()).order(ByteOrder.nativeOrder())
        }
    }
}
