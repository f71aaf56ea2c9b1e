// Stands in for Fabric Loader's ClientModInitializer: the `client` entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
