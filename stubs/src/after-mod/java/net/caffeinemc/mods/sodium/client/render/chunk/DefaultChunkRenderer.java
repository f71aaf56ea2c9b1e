// Stands in for Sodium's DefaultChunkRenderer: draws chunk vertex buffers with the mod's ShaderChunkRenderer pipelines.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.vk.VulkanModAccess;
import net.caffeinemc.mods.sodium.client.vk.buffer.VkVertexBuffer;
import net.caffeinemc.mods.sodium.client.vk.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.vk.renderpass.VulkanRenderPass;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK13;

public class DefaultChunkRenderer extends ShaderChunkRenderer {
    public DefaultChunkRenderer(RenderDevice device, ChunkVertexType vertexType) {
        super(device, vertexType);
    }

    @Override
    public void render(TerrainRenderPass pass, Matrix4fc projection, Matrix4fc modelView, VkVertexBuffer buffer,
                       long atlasView, long atlasSampler, long lightmapView, long lightmapSampler) {
        var renderPass = new VulkanRenderPass(VulkanModAccess.getCommandBuffer());
        this.begin(renderPass, pass);
        this.activeProgram.getInterface().setProjectionMatrix(projection);
        this.activeProgram.getInterface().setModelViewMatrix(modelView);
        this.bindTextures(renderPass, atlasView, atlasSampler, lightmapView, lightmapSampler);

        try (var stack = MemoryStack.stackPush()) {
            VK13.vkCmdBindVertexBuffers(renderPass.commandBuffer(), 0, stack.longs(buffer.handle()), stack.longs(0L));
        }
        VK13.vkCmdDraw(renderPass.commandBuffer(), buffer.vertexCount(), 1, 0, 0);
        this.end(pass);
    }
}
