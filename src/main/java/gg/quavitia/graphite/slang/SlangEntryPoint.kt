/*
 * Names one shader function to compile and the stage it targets.
 */
package gg.quavitia.graphite.slang

data class SlangEntryPoint(
	val name: String,
	val stage: SlangStage,
)
