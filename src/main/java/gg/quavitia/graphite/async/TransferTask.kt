/*
 * Defines the closed set of transfer work items: buffer-to-buffer copies with offsets, uploads of
 * an image region from packed int pixels at one mip level, and fence markers. All GPU objects
 * travel as raw Long handles. Because the interface is sealed, a when over TransferTask can cover
 * every case without an else branch.
 */
package gg.quavitia.graphite.async

import java.util.Arrays

sealed interface TransferTask {
    @JvmRecord
    data class BufferTransferTask(val srcBuffer: Long, val dstBuffer: Long, val size: Long, val srcOffset: Long, val dstOffset: Long) : TransferTask

    @JvmRecord
    data class ImageTransferTask(val image: Long, val mipLevel: Int, val xOffset: Int, val yOffset: Int, val width: Int, val height: Int, val pixels: IntArray?) : TransferTask {
        // Compare pixel contents rather than array identity
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as ImageTransferTask
            if (image != other.image) return false
            if (mipLevel != other.mipLevel) return false
            if (xOffset != other.xOffset) return false
            if (yOffset != other.yOffset) return false
            if (width != other.width) return false
            if (height != other.height) return false
            // Arrays.equals treats two null arrays as equal and a null array as unequal to a
            // non-null one. Two tasks whose separate arrays hold the same ints therefore count as
            // equal.
            if (!Arrays.equals(pixels, other.pixels)) return false
            return true
        }

        /**
         * Must stay consistent with equals: pixels contribute a content hash, or 0 when null. As a
         * result, two tasks with distinct but identical arrays hash alike.
         */
        override fun hashCode(): Int {
            var result = image.hashCode()
            result = 31 * result + mipLevel
            result = 31 * result + xOffset
            result = 31 * result + yOffset
            result = 31 * result + width
            result = 31 * result + height
            result = 31 * result + (pixels?.let { Arrays.hashCode(it) } ?: 0)
            return result
        }
    }

    @JvmRecord
    data class FenceTransferTask(val fence: Long) : TransferTask
}
