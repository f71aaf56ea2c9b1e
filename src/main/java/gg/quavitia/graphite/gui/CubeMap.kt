/*
 * Holds a single C_22168528 value as its read-only texture property and has no behaviour of its
 * own.
 */
package gg.quavitia.graphite.gui

import net.minecraft.unmapped.C_22168528

class CubeMap(val texture: C_22168528)
