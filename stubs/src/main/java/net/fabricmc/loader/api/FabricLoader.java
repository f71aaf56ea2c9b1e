// Stands in for Fabric Loader's FabricLoader: the mods the launcher found, by id.
package net.fabricmc.loader.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new HashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Only addMod mods, unlike Fabric Loader.
     */
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }
}
