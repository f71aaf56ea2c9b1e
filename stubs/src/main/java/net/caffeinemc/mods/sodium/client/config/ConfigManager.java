// Stands in for Sodium's ConfigManager: the late config registration Graphite triggers at game init.
package net.caffeinemc.mods.sodium.client.config;

import org.apache.logging.log4j.LogManager;

public final class ConfigManager {
    public static void registerConfigsLate() {
        LogManager.getLogger("Sodium").info("Registered late configs");
    }
}
