/*
 * Reads the mod's own version string from the Fabric loader's metadata for the "graphite"
 * container at client start. It also exposes that string and a shared logger to Java callers
 * through static accessors.
 */
package gg.quavitia.graphite

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class Graphite : ClientModInitializer {
    override fun onInitializeClient() {
        version = FabricLoader.getInstance()
            .getModContainer("graphite")
            .orElseThrow()
            .metadata
            .version
            .friendlyString
    }

    companion object {
        @JvmField
        val LOGGER: Logger = LogManager.getLogger("Graphite/Mc")

        private var version: String = ""

        @JvmStatic
        fun getVersion() = version
    }
}
