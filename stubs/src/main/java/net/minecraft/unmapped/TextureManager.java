// Stands in for Minecraft 1.8.9's TextureManager (the mod never names this class; name chosen here).
package net.minecraft.unmapped;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    // texture ids by location; the game loads each from the resource packs, the stand-in has none
    private final Map<C_22168528, Integer> textures = new HashMap<>();

    public void m_69671809(C_22168528 location) {
        C_37925375.m_20466433(this.textures.computeIfAbsent(location, l -> this.textures.size() + 1));
    }
}
