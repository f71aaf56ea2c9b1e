// Stands in for the unavailable net.prismclient.vulkan wrapper library (command pools, buffers and recording).
package net.prismclient.vulkan.api.command

import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.Filter
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.memory.Buffer
import net.prismclient.vulkan.api.memory.Image
import net.prismclient.vulkan.api.pipeline.PipelineLayout
import net.prismclient.vulkan.api.rendering.RenderingAttachmentInfo
import net.prismclient.vulkan.api.rendering.RenderingInfo
import net.prismclient.vulkan.api.types.clear.ClearValue
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.flags.AccessMask
import net.prismclient.vulkan.api.types.flags.PipelineStageMask
import net.prismclient.vulkan.api.types.geometry.Rect2D
import net.prismclient.vulkan.api.types.geometry.Viewport
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange
import net.prismclient.vulkan.api.types.transfer.ImageBlit
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK13.vkCmdBeginRendering
import org.lwjgl.vulkan.VK13.vkCmdEndRendering
import org.lwjgl.vulkan.VK13.vkCmdPipelineBarrier2
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo
import org.lwjgl.vulkan.VkCommandBufferBeginInfo
import org.lwjgl.vulkan.VkDependencyInfo
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkImageBlit
import org.lwjgl.vulkan.VkImageMemoryBarrier2
import org.lwjgl.vulkan.VkRect2D
import org.lwjgl.vulkan.VkRenderingAttachmentInfo
import org.lwjgl.vulkan.VkRenderingInfo
import org.lwjgl.vulkan.VkViewport

class CommandPool internal constructor(private val device: VkDevice, internal val handle: Long) {
    fun allocatePrimary(): CommandBuffer = stackPush().use { stack ->
        val info = VkCommandBufferAllocateInfo.calloc(stack).`sType$Default`()
            .commandPool(handle)
            .level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
            .commandBufferCount(1)
        val buffer = stack.mallocPointer(1)
        checkVulkanResult(vkAllocateCommandBuffers(device, info, buffer), "vkAllocateCommandBuffers")
        CommandBuffer(VkCommandBuffer(buffer[0], device), this)
    }
}

class CommandBuffer internal constructor(val handle: VkCommandBuffer, private val pool: CommandPool) {
    fun begin(): CommandRecorder = stackPush().use { stack ->
        checkVulkanResult(vkBeginCommandBuffer(handle, VkCommandBufferBeginInfo.calloc(stack).`sType$Default`()), "vkBeginCommandBuffer")
        CommandRecorder(this)
    }

    fun reset(releaseResources: Boolean = false) {
        checkVulkanResult(vkResetCommandBuffer(handle, if (releaseResources) VK_COMMAND_BUFFER_RESET_RELEASE_RESOURCES_BIT else 0), "vkResetCommandBuffer")
    }

    fun close() {
        vkFreeCommandBuffers(handle.device, pool.handle, handle)
    }
}

class CommandRecorder internal constructor(val commandBuffer: CommandBuffer) {
    private val handle get() = commandBuffer.handle

    fun end(): CommandBuffer {
        checkVulkanResult(vkEndCommandBuffer(handle), "vkEndCommandBuffer")
        return commandBuffer
    }

    fun beginRendering(info: RenderingInfo) = stackPush().use { stack ->
        val colors = VkRenderingAttachmentInfo.calloc(info.colorAttachments.size, stack)
        info.colorAttachments.forEachIndexed { index, attachment -> colors[index].fill(attachment) }
        val rendering = VkRenderingInfo.calloc(stack).`sType$Default`()
            .renderArea { it.fill(info.renderArea) }
            .layerCount(1)
            .pColorAttachments(colors)
            .pDepthAttachment(info.depthAttachment?.let { VkRenderingAttachmentInfo.calloc(stack).fill(it) })
        vkCmdBeginRendering(handle, rendering)
    }

    fun endRendering() = vkCmdEndRendering(handle)

    fun setViewport(viewport: Viewport) = stackPush().use { stack ->
        val viewports = VkViewport.calloc(1, stack)
        viewports[0].x(viewport.x).y(viewport.y).width(viewport.width).height(viewport.height).minDepth(0f).maxDepth(1f)
        vkCmdSetViewport(handle, 0, viewports)
    }

    fun setScissor(scissor: Rect2D) = stackPush().use { stack ->
        val scissors = VkRect2D.calloc(1, stack)
        scissors[0].fill(scissor)
        vkCmdSetScissor(handle, 0, scissors)
    }

    fun bindVertexBuffer(binding: Int, buffer: Buffer, offset: Long) = stackPush().use { stack ->
        vkCmdBindVertexBuffers(handle, binding, stack.longs(buffer.handle), stack.longs(offset))
    }

    fun bindIndexBuffer(buffer: Buffer, offset: Long, indexType: IndexType) = vkCmdBindIndexBuffer(handle, buffer.handle, offset, indexType.vk)

    fun draw(vertexCount: Int) = vkCmdDraw(handle, vertexCount, 1, 0, 0)

    fun drawIndexed(indexCount: Int) = vkCmdDrawIndexed(handle, indexCount, 1, 0, 0, 0)

    private fun VkRect2D.fill(rect: Rect2D): VkRect2D {
        offset().set(rect.offset.x, rect.offset.y)
        extent().set(rect.extent.width, rect.extent.height)
        return this
    }

    private fun VkRenderingAttachmentInfo.fill(attachment: RenderingAttachmentInfo): VkRenderingAttachmentInfo {
        `sType$Default`()
            .imageView(attachment.imageView.handle)
            .imageLayout(attachment.imageLayout.vk)
            .loadOp(attachment.loadOperation.vk)
            .storeOp(attachment.storeOperation.vk)
        when (val clear = attachment.clearValue) {
            is ClearValue.Color -> clearValue().color()
                .float32(0, clear.value.red).float32(1, clear.value.green).float32(2, clear.value.blue).float32(3, clear.value.alpha)
            is ClearValue.DepthStencil -> clearValue().depthStencil().depth(clear.value.depth).stencil(clear.value.stencil)
            null -> Unit
        }
        return this
    }
}

class ImageBarrier(
    val image: Image,
    val oldLayout: ImageLayout,
    val newLayout: ImageLayout,
    val sourceStageMask: PipelineStageMask,
    val destinationStageMask: PipelineStageMask,
    val sourceAccessMask: AccessMask,
    val destinationAccessMask: AccessMask,
    val subresourceRange: ImageSubresourceRange,
)

/** Records the image barriers with vkCmdPipelineBarrier2, without queue-family transfers. */
fun CommandRecorder.pipelineBarrier(barriers: List<ImageBarrier>) = stackPush().use { stack ->
    val infos = VkImageMemoryBarrier2.calloc(barriers.size, stack)
    barriers.forEachIndexed { index, barrier ->
        val range = barrier.subresourceRange
        infos[index].`sType$Default`()
            .srcStageMask(barrier.sourceStageMask.value)
            .srcAccessMask(barrier.sourceAccessMask.value)
            .dstStageMask(barrier.destinationStageMask.value)
            .dstAccessMask(barrier.destinationAccessMask.value)
            .oldLayout(barrier.oldLayout.vk)
            .newLayout(barrier.newLayout.vk)
            .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
            .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
            .image(barrier.image.handle)
            .subresourceRange { it.aspectMask(range.aspectMask.value).levelCount(range.levelCount).layerCount(range.layerCount) }
    }
    vkCmdPipelineBarrier2(commandBuffer.handle, VkDependencyInfo.calloc(stack).`sType$Default`().pImageMemoryBarriers(infos))
}

fun CommandRecorder.bindDescriptorSets(layout: PipelineLayout, sets: List<DescriptorSet>, firstSet: Int) = stackPush().use { stack ->
    val handles = stack.mallocLong(sets.size)
    sets.forEachIndexed { index, set -> handles.put(index, set.handle) }
    vkCmdBindDescriptorSets(commandBuffer.handle, VK_PIPELINE_BIND_POINT_GRAPHICS, layout.handle, firstSet, handles, null)
}

fun CommandRecorder.blitImage(
    srcImage: Image,
    srcLayout: ImageLayout,
    dstImage: Image,
    dstLayout: ImageLayout,
    regions: List<ImageBlit>,
    filter: Filter = Filter.Nearest,
) = stackPush().use { stack ->
    val blits = VkImageBlit.calloc(regions.size, stack)
    regions.forEachIndexed { index, region ->
        blits[index]
            .srcSubresource { it.aspectMask(region.srcSubresource.aspectMask.value).layerCount(1) }
            .dstSubresource { it.aspectMask(region.dstSubresource.aspectMask.value).layerCount(1) }
        blits[index].srcOffsets(0).set(region.srcOffsets.first.x, region.srcOffsets.first.y, region.srcOffsets.first.z)
        blits[index].srcOffsets(1).set(region.srcOffsets.second.x, region.srcOffsets.second.y, region.srcOffsets.second.z)
        blits[index].dstOffsets(0).set(region.dstOffsets.first.x, region.dstOffsets.first.y, region.dstOffsets.first.z)
        blits[index].dstOffsets(1).set(region.dstOffsets.second.x, region.dstOffsets.second.y, region.dstOffsets.second.z)
    }
    vkCmdBlitImage(commandBuffer.handle, srcImage.handle, srcLayout.vk, dstImage.handle, dstLayout.vk, blits, filter.vk)
}
