// Stands in for Sodium's vertex attribute formats, as Vulkan formats.
package net.caffeinemc.mods.sodium.client.vk.attribute;

import org.lwjgl.vulkan.VK13;

public enum VkVertexAttributeFormat {
    FLOAT2(VK13.VK_FORMAT_R32G32_SFLOAT),
    FLOAT3(VK13.VK_FORMAT_R32G32B32_SFLOAT),
    UNORM_BYTE4(VK13.VK_FORMAT_R8G8B8A8_UNORM);

    private final int vkFormat;

    VkVertexAttributeFormat(int vkFormat) {
        this.vkFormat = vkFormat;
    }

    public int vkFormat() {
        return this.vkFormat;
    }
}
