package gg.quavitia.graphite.compatibility

// Implemented on the vertex format by MixinIVertexFormat.
interface IVertexFormat {
    /**
     * Implemented on the vertex format itself; returns the offset for the element at the given
     * index.
     */
    fun getOffset(index: Int): Int
}
