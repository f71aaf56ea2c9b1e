/*
 * Global mutable flags shared by the renderer and its Java-side facade.
 */
package gg.quavitia.graphite

object GraphiteRuntime {
    var active: Boolean = false
    var vsync: Boolean = true
}
