// Stands in for Minecraft 1.8.9's TextureManager (the mod never names this class; name chosen here).
package net.minecraft.unmapped;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    // texture ids by location; the game loads each from the resource packs, the stand-in has none
    private final Map<C_22168528, Integer> textures = new HashMap<>();

    public void m_69671809(C_22168528 location) {
        Integer texture = this.textures.get(location);
        if (texture == null) {
            this.textures.put(location, texture = this.textures.size() + 1);
            // the art cannot be had: a blank placeholder, 16x16 opaque white, is loaded in its place
            int[] blank = new int[16 * 16];
            Arrays.fill(blank, -1);
            C_88095733.allocateTextureImpl(texture, 0, 16, 16);
            C_88095733.uploadTexture(texture, blank, 16, 16);
        }
        C_37925375.m_20466433(texture);
    }
}
