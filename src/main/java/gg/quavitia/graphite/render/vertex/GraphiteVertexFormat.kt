/*
 * Holds one shared NONE instance built by C_26773790's no-argument constructor.
 */
package gg.quavitia.graphite.render.vertex

import net.minecraft.unmapped.C_26773790

object GraphiteVertexFormat {
	val NONE: C_26773790 = C_26773790()
}
