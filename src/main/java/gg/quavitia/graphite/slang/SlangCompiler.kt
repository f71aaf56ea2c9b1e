/*
 * Checks each compile request and hands it unchanged to a SlangBackend, the default one unless
 * another is given.
 */
package gg.quavitia.graphite.slang

import gg.quavitia.graphite.slang.internal.backend.SlangBackend

/**
 * Compiles Slang modules into SPIR-V bytecode through a pluggable backend.
 */
class SlangCompiler(
	private val backend: SlangBackend = SlangBackend.default(),
) {
	fun compile(
		moduleName: String,
		source: String,
		entryPoints: List<SlangEntryPoint>,
		options: SlangCompilerOptions = SlangCompilerOptions(),
	): SlangCompilationResult {
		// Each check throws IllegalArgumentException, so blank names or sources and empty entry
		// lists never reach the backend.
		require(moduleName.isNotBlank()) { "moduleName must not be blank." }
		require(source.isNotBlank()) { "source must not be blank." }
		require(entryPoints.isNotEmpty()) { "At least one Slang entry point is required." }

		return backend.compile(
			moduleName = moduleName,
			source = source,
			entryPoints = entryPoints,
			options = options,
		)
	}
}
