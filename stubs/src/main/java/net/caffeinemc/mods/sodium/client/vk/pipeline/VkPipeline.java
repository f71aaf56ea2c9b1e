// Stands in for Sodium's VkPipeline: a graphics pipeline with its layout and shader interface.
package net.caffeinemc.mods.sodium.client.vk.pipeline;

import java.util.function.UnaryOperator;
import net.caffeinemc.mods.sodium.client.vk.VulkanModAccess;
import net.caffeinemc.mods.sodium.client.vk.renderpass.VulkanRenderPass;
import org.lwjgl.vulkan.VK13;

public final class VkPipeline<T> {
    private final long handle;
    private final VkPipelineLayout layout;
    private final T shaderInterface;

    private VkPipeline(long handle, VkPipelineLayout layout, T shaderInterface) {
        this.handle = handle;
        this.layout = layout;
        this.shaderInterface = shaderInterface;
    }

    public static <T> VkPipeline<T> create(VkPipelineLayout layout, UnaryOperator<VkGraphicsPipelineBuilder> builder, Class<T> interfaceClass) {
        long handle = builder.apply(new VkGraphicsPipelineBuilder()).build(VulkanModAccess.getDevice(), layout.handle());
        try {
            return new VkPipeline<>(handle, layout, interfaceClass.getConstructor(VkPipelineLayout.class).newInstance(layout));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create shader interface " + interfaceClass.getName(), e);
        }
    }

    public void bind(VulkanRenderPass renderPass) {
        VK13.vkCmdBindPipeline(renderPass.commandBuffer(), VK13.VK_PIPELINE_BIND_POINT_GRAPHICS, this.handle);
    }

    public T getInterface() {
        return this.shaderInterface;
    }

    public VkPipelineLayout getLayout() {
        return this.layout;
    }

    public void delete() {
        VK13.vkDestroyPipeline(VulkanModAccess.getDevice(), this.handle, null);
    }
}
