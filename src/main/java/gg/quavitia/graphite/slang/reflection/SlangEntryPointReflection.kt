/*
 * Pairs a reflected entry point's name with its parameter count.
 */
package gg.quavitia.graphite.slang.reflection

public data class SlangEntryPointReflection(
    val name: String,
    val parameterCount: Int,
)
