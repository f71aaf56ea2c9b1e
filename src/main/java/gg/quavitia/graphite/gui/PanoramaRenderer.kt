/*
 * Holds a single CubeMap as its read-only cubeMap property and has no behaviour of its own.
 */
package gg.quavitia.graphite.gui

class PanoramaRenderer(val cubeMap: CubeMap)
