/*
 * Creates one shared cube map from the title background path and a panorama renderer built on it.
 */
package gg.quavitia.graphite.render

import gg.quavitia.graphite.gui.CubeMap
import gg.quavitia.graphite.gui.PanoramaRenderer

import net.minecraft.unmapped.C_22168528

object Panorama {
    @JvmField
    val CUBE_MAP: CubeMap = CubeMap(C_22168528("textures/gui/title/bg/panorama"))

    /**
     * Must stay below CUBE_MAP, since initializers run top-down and would otherwise pass null.
     */
    @JvmField
    val PANORAMA: PanoramaRenderer = PanoramaRenderer(CUBE_MAP)
}
