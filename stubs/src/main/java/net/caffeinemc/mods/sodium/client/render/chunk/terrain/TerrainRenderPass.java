// Stands in for Sodium's TerrainRenderPass: one terrain layer and how it is drawn.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
    private final String name;
    private final boolean translucent;
    private final boolean fragmentDiscard;

    public TerrainRenderPass(String name, boolean translucent, boolean fragmentDiscard) {
        this.name = name;
        this.translucent = translucent;
        this.fragmentDiscard = fragmentDiscard;
    }

    public boolean isTranslucent() {
        return this.translucent;
    }

    public boolean supportsFragmentDiscard() {
        return this.fragmentDiscard;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
