/*
 * Carries one entry point's name and stage together with its SPIR-V bytes.
 */
package gg.quavitia.graphite.slang

data class SlangCompiledEntryPoint(
	val name: String,
	val stage: SlangStage,
	val spirv: ByteArray,
)
