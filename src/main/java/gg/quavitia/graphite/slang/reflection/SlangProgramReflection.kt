/*
 * Groups the reflected parameters and entry points of one program.
 */
package gg.quavitia.graphite.slang.reflection

public data class SlangProgramReflection(
    val parameters: List<SlangParameterReflection>,
    val entryPoints: List<SlangEntryPointReflection>,
)
