// Stands in for Sodium's VkVertexAttributeBinding: one shader input of a vertex format.
package net.caffeinemc.mods.sodium.client.vk.attribute;

public class VkVertexAttributeBinding {
    private final int index;
    private final VkVertexAttributeFormat format;
    private final int pointer;

    public VkVertexAttributeBinding(int index, VkVertexAttributeFormat format, int pointer) {
        this.index = index;
        this.format = format;
        this.pointer = pointer;
    }

    public int getIndex() {
        return this.index;
    }

    public VkVertexAttributeFormat getFormat() {
        return this.format;
    }

    public int getPointer() {
        return this.pointer;
    }
}
