// Stands in for Fabric Loader's Knot launcher: loads the mods of the classpath, applies their mixins, starts the game.
package net.fabricmc.loader.launch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Knot {
    public static final String GAME_MAIN = "net.minecraft.client.Minecraft";

    static KnotClassLoader loader;

    public static void main(String[] args) throws Throwable {
        ClassLoader game = boot();
        try {
            game.loadClass(GAME_MAIN).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Applies every mixin of the classpath's mods and calls their client entrypoints; returns the game's class loader. */
    public static synchronized ClassLoader boot() throws Exception {
        if (loader != null) return loader;
        loader = ClassLoader.getSystemClassLoader() instanceof KnotClassLoader system ? system : new KnotClassLoader(Knot.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        List<JsonObject> mods = new ArrayList<>();
        // Every fabric.mod.json on the classpath becomes a mod, with only id, version, mixins and
        // client entrypoints read and no dependency checks, unlike Fabric Loader, which resolves
        // dependencies between mods.
        for (URL url : Collections.list(Knot.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = new Gson().fromJson(reader, JsonObject.class);
                mods.add(mod);
                Version version = new Version(mod.get("version").getAsString());
                FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata(mod.get("id").getAsString(), version)));
            }
        }

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        List<Config> configs = new ArrayList<>(Mixins.getConfigs());
        MixinServiceKnot.transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), GAME_MAIN);
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) Class.forName(target, false, loader);
        }

        // Client entrypoints run here, before the game's main starts, whereas Fabric Loader calls
        // them from inside the game's own startup.
        for (JsonObject mod : mods) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("client")) continue;
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> type = loader.loadClass(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        return loader;
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Knot.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
