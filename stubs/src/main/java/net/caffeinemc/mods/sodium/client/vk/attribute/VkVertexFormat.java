// Stands in for Sodium's VkVertexFormat: stride and shader inputs of an interleaved vertex.
package net.caffeinemc.mods.sodium.client.vk.attribute;

public class VkVertexFormat {
    private final int stride;
    private final VkVertexAttributeBinding[] bindings;

    public VkVertexFormat(int stride, VkVertexAttributeBinding... bindings) {
        this.stride = stride;
        this.bindings = bindings;
    }

    public int getStride() {
        return this.stride;
    }

    public VkVertexAttributeBinding[] getShaderBindings() {
        return this.bindings;
    }
}
