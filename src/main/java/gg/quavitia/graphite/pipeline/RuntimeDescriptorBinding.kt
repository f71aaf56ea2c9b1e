/*
 * Pairs a descriptor's set and binding numbers with its name and descriptor type.
 */
package gg.quavitia.graphite.pipeline

import net.prismclient.vulkan.api.descriptor.DescriptorType

data class RuntimeDescriptorBinding(
    val set: Int,
    val binding: Int,
    val name: String,
    val descriptorType: DescriptorType,
)
