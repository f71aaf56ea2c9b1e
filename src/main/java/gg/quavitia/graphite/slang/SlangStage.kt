/*
 * Gives each stage an internal integer, from Vertex as 1 up to Compute as 6.
 */
package gg.quavitia.graphite.slang

enum class SlangStage(internal val nativeValue: Int) {
	Vertex(1),
	Hull(2),
	Domain(3),
	Geometry(4),
	Fragment(5),
	Compute(6),
}
