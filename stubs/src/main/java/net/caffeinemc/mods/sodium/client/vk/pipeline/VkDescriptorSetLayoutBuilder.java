// Stands in for Sodium's VkDescriptorSetLayoutBuilder: creates a VkDescriptorSetLayout.
package net.caffeinemc.mods.sodium.client.vk.pipeline;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;

public final class VkDescriptorSetLayoutBuilder {
    private final VkDevice device;
    private final List<int[]> bindings = new ArrayList<>();
    private int flags;

    private VkDescriptorSetLayoutBuilder(VkDevice device) {
        this.device = device;
    }

    public static VkDescriptorSetLayoutBuilder create(VkDevice device) {
        return new VkDescriptorSetLayoutBuilder(device);
    }

    public VkDescriptorSetLayoutBuilder addBinding(int binding, int type, int count, int stages) {
        this.bindings.add(new int[] { binding, type, count, stages });
        return this;
    }

    public VkDescriptorSetLayoutBuilder flags(int flags) {
        this.flags = flags;
        return this;
    }

    public VkDescriptorSetLayout build() {
        try (var stack = MemoryStack.stackPush()) {
            var bindings = VkDescriptorSetLayoutBinding.calloc(this.bindings.size(), stack);
            for (int i = 0; i < this.bindings.size(); i++) {
                int[] b = this.bindings.get(i);
                bindings.get(i).binding(b[0]).descriptorType(b[1]).descriptorCount(b[2]).stageFlags(b[3]);
            }
            var info = VkDescriptorSetLayoutCreateInfo.calloc(stack)
                .sType$Default()
                .flags(this.flags)
                .pBindings(bindings);
            var pLayout = stack.mallocLong(1);
            int result = VK13.vkCreateDescriptorSetLayout(this.device, info, null, pLayout);
            if (result != VK13.VK_SUCCESS) {
                throw new RuntimeException("Failed to create descriptor set layout " + result);
            }
            return new VkDescriptorSetLayout(pLayout.get(0));
        }
    }

    public record VkDescriptorSetLayout(long handle) {
    }
}
