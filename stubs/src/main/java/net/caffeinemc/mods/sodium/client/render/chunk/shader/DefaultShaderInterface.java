// Stands in for Sodium's DefaultShaderInterface: pushes the terrain matrices as push constants.
package net.caffeinemc.mods.sodium.client.render.chunk.shader;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.vk.VulkanModAccess;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkPipelineLayout;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkCommandBuffer;

public class DefaultShaderInterface implements ChunkShaderInterface {
    // float4x4 projection at 0, float4x4 modelView at 64 (column-major)
    public static final int PUSH_CONSTANT_SIZE = 128;

    private final VkPipelineLayout layout;
    private VkCommandBuffer commandBuffer;

    public DefaultShaderInterface(VkPipelineLayout layout) {
        this.layout = layout;
    }

    @Override
    public void setupState(TerrainRenderPass pass) {
        this.commandBuffer = VulkanModAccess.getCommandBuffer();
    }

    @Override
    public void resetState() {
        this.commandBuffer = null;
    }

    @Override
    public void setProjectionMatrix(Matrix4fc matrix) {
        this.push(0, matrix);
    }

    @Override
    public void setModelViewMatrix(Matrix4fc matrix) {
        this.push(64, matrix);
    }

    private void push(int offset, Matrix4fc matrix) {
        try (var stack = MemoryStack.stackPush()) {
            VK13.vkCmdPushConstants(this.commandBuffer, this.layout.handle(), VK13.VK_SHADER_STAGE_ALL, offset, matrix.get(stack.malloc(64)));
        }
    }
}
