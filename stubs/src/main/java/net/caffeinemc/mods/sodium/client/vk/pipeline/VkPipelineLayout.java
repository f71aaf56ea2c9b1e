// Stands in for Sodium's VkPipelineLayout: a created VkPipelineLayout handle.
package net.caffeinemc.mods.sodium.client.vk.pipeline;

public record VkPipelineLayout(long handle) {
}
