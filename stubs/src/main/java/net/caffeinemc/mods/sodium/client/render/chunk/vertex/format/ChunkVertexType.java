// Stands in for Sodium's ChunkVertexType: the terrain vertex format of chunk meshes.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

import net.caffeinemc.mods.sodium.client.vk.attribute.VkVertexAttributeBinding;
import net.caffeinemc.mods.sodium.client.vk.attribute.VkVertexAttributeFormat;
import net.caffeinemc.mods.sodium.client.vk.attribute.VkVertexFormat;

public final class ChunkVertexType {
    // location 0 position float3, 1 colour rgba8 unorm, 2 block texture uv float2, 3 lightmap uv float2 (0..1); 32 bytes
    public static final ChunkVertexType TERRAIN = new ChunkVertexType(new VkVertexFormat(32,
            new VkVertexAttributeBinding(0, VkVertexAttributeFormat.FLOAT3, 0),
            new VkVertexAttributeBinding(1, VkVertexAttributeFormat.UNORM_BYTE4, 12),
            new VkVertexAttributeBinding(2, VkVertexAttributeFormat.FLOAT2, 16),
            new VkVertexAttributeBinding(3, VkVertexAttributeFormat.FLOAT2, 24)));

    private final VkVertexFormat vertexFormat;

    public ChunkVertexType(VkVertexFormat vertexFormat) {
        this.vertexFormat = vertexFormat;
    }

    public VkVertexFormat getVertexFormat() {
        return this.vertexFormat;
    }
}
