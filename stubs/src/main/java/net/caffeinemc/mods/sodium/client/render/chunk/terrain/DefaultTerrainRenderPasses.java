// Stands in for Sodium's DefaultTerrainRenderPasses: the solid, cutout and translucent layers.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public final class DefaultTerrainRenderPasses {
    public static final TerrainRenderPass SOLID = new TerrainRenderPass("solid", false, false);
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass("cutout", false, true);
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass("translucent", true, false);

    public static final TerrainRenderPass[] ALL = { SOLID, CUTOUT, TRANSLUCENT };
}
