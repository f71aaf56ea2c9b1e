// Stands in for Sodium's chunk vertex storage: a host-visible VkBuffer of chunk vertices.
package net.caffeinemc.mods.sodium.client.vk.buffer;

import java.nio.ByteBuffer;
import net.caffeinemc.mods.sodium.client.vk.VulkanModAccess;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkBufferCreateInfo;

public record VkVertexBuffer(long handle, long allocation, int vertexCount) {
    public static VkVertexBuffer upload(ByteBuffer vertices, int vertexCount) {
        try (var stack = MemoryStack.stackPush()) {
            var bufferInfo = VkBufferCreateInfo.calloc(stack).sType$Default()
                .size(vertices.remaining())
                .usage(VK13.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT)
                .sharingMode(VK13.VK_SHARING_MODE_EXCLUSIVE);
            var allocInfo = VmaAllocationCreateInfo.calloc(stack)
                .usage(Vma.VMA_MEMORY_USAGE_AUTO)
                .flags(Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT | Vma.VMA_ALLOCATION_CREATE_MAPPED_BIT);
            var pBuffer = stack.mallocLong(1);
            var pAllocation = stack.mallocPointer(1);
            var info = VmaAllocationInfo.calloc(stack);
            int result = Vma.vmaCreateBuffer(VulkanModAccess.getAllocator(), bufferInfo, allocInfo, pBuffer, pAllocation, info);
            if (result != VK13.VK_SUCCESS) {
                throw new RuntimeException("Failed to create chunk vertex buffer " + result);
            }
            MemoryUtil.memCopy(MemoryUtil.memAddress(vertices), info.pMappedData(), vertices.remaining());
            Vma.vmaFlushAllocation(VulkanModAccess.getAllocator(), pAllocation.get(0), 0, VK13.VK_WHOLE_SIZE);
            return new VkVertexBuffer(pBuffer.get(0), pAllocation.get(0), vertexCount);
        }
    }

    public void delete() {
        Vma.vmaDestroyBuffer(VulkanModAccess.getAllocator(), this.handle, this.allocation);
    }
}
