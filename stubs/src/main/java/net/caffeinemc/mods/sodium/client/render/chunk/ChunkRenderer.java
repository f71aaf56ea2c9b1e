// Stands in for Sodium's ChunkRenderer: the chunk renderer the world rendering draws terrain through.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.vk.buffer.VkVertexBuffer;
import net.caffeinemc.mods.sodium.client.vk.device.CommandList;
import org.joml.Matrix4fc;

public interface ChunkRenderer {
    void render(TerrainRenderPass pass, Matrix4fc projection, Matrix4fc modelView, VkVertexBuffer buffer,
                long atlasView, long atlasSampler, long lightmapView, long lightmapSampler);

    void delete(CommandList commandList);
}
