// Stands in for Sodium's RenderDevice: destroys pipelines once the device no longer uses them.
package net.caffeinemc.mods.sodium.client.vk.device;

import net.caffeinemc.mods.sodium.client.vk.VulkanModAccess;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkPipeline;
import org.lwjgl.vulkan.VK13;

public final class RenderDevice {
    public static final RenderDevice INSTANCE = new RenderDevice();

    public void destroyObjectWhenSafe(VkPipeline<?> pipeline) {
        VK13.vkDeviceWaitIdle(VulkanModAccess.getDevice());
        pipeline.delete();
    }
}
