// Stands in for Sodium's CommandList: the handle chunk renderers are deleted with.
package net.caffeinemc.mods.sodium.client.vk.device;

public final class CommandList {
}
