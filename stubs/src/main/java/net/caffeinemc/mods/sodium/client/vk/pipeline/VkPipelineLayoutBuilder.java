// Stands in for Sodium's VkPipelineLayoutBuilder: creates a VkPipelineLayout.
package net.caffeinemc.mods.sodium.client.vk.pipeline;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;

public final class VkPipelineLayoutBuilder {
    private final VkDevice device;
    private final List<PushConstantRange> pushConstants = new ArrayList<>();
    private long[] setLayouts = new long[0];

    private VkPipelineLayoutBuilder(VkDevice device) {
        this.device = device;
    }

    public static VkPipelineLayoutBuilder create(VkDevice device) {
        return new VkPipelineLayoutBuilder(device);
    }

    public VkPipelineLayoutBuilder pushConstants(PushConstantRange range) {
        this.pushConstants.add(range);
        return this;
    }

    public VkPipelineLayoutBuilder setLayouts(long... setLayouts) {
        this.setLayouts = setLayouts;
        return this;
    }

    public VkPipelineLayout build() {
        try (var stack = MemoryStack.stackPush()) {
            var ranges = VkPushConstantRange.calloc(this.pushConstants.size(), stack);
            for (int i = 0; i < this.pushConstants.size(); i++) {
                var range = this.pushConstants.get(i);
                ranges.get(i).stageFlags(range.stageFlags()).offset(range.offset()).size(range.size());
            }
            var info = VkPipelineLayoutCreateInfo.calloc(stack)
                .sType$Default()
                .pSetLayouts(stack.longs(this.setLayouts))
                .pPushConstantRanges(ranges);
            var pLayout = stack.mallocLong(1);
            int result = VK13.vkCreatePipelineLayout(this.device, info, null, pLayout);
            if (result != VK13.VK_SUCCESS) {
                throw new RuntimeException("Failed to create pipeline layout " + result);
            }
            return new VkPipelineLayout(pLayout.get(0));
        }
    }

    public record PushConstantRange(int stageFlags, int offset, int size) {
    }
}
