// Stands in for Sodium's VulkanRenderPass: records terrain commands into the Vulkan mod's frame command buffer.
package net.caffeinemc.mods.sodium.client.vk.renderpass;

import net.caffeinemc.mods.sodium.client.vk.pipeline.VkPipeline;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public final class VulkanRenderPass {
    private final VkCommandBuffer commandBuffer;

    public VulkanRenderPass(VkCommandBuffer commandBuffer) {
        this.commandBuffer = commandBuffer;
    }

    public VkCommandBuffer commandBuffer() {
        return this.commandBuffer;
    }

    public void pushDescriptors(VkPipeline<?> pipeline, VkWriteDescriptorSet.Buffer writes) {
        KHRPushDescriptor.vkCmdPushDescriptorSetKHR(this.commandBuffer, VK13.VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.getLayout().handle(), 0, writes);
    }

    public void bindDescriptorSet(VkPipeline<?> pipeline, long descriptorSet) {
        try (var stack = MemoryStack.stackPush()) {
            VK13.vkCmdBindDescriptorSets(this.commandBuffer, VK13.VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.getLayout().handle(), 0, stack.longs(descriptorSet), null);
        }
    }
}
