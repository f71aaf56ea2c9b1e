/*
 * Groups four integer indices for one runtime sampler; as a data class, equality compares all
 * four.
 */
package gg.quavitia.graphite.pipeline

data class RuntimeSamplerBinding(
    val set: Int,
    val binding: Int,
    val textureUnit: Int,
    val descriptorSetIndex: Int
)
