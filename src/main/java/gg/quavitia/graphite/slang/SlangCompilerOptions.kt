/*
 * By default no extra search paths are added and the profile is sm_6_5.
 */
package gg.quavitia.graphite.slang

data class SlangCompilerOptions(
	val searchPaths: List<String> = emptyList(),
	val profile: String = "sm_6_5",
)
