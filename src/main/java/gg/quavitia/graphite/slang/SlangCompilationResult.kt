/*
 * Bundles the compiled entry points with reflection data for the whole program.
 */
package gg.quavitia.graphite.slang

import gg.quavitia.graphite.slang.reflection.SlangProgramReflection

data class SlangCompilationResult(
	val entryPoints: List<SlangCompiledEntryPoint>,
	val reflection: SlangProgramReflection,
)
