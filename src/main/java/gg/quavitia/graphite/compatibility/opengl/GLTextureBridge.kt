/*
 * Mirrors GL texture binding per unit: activeTexture turns GL_TEXTURE0 + n into unit n,
 * bindTexture files an id under the current unit, and a unit never bound reads 0.
 */
package gg.quavitia.graphite.compatibility.opengl

import org.lwjgl.opengl.GL13

object GLTextureBridge {
    // Index of the active texture unit (GL_TEXTURE0 + n -> n).
    var activeTexture: Int = 0
        private set

    private val boundTextures = HashMap<Int, Int>()

    @JvmStatic
    fun activeTexture(texture: Int) {
        activeTexture = texture - GL13.GL_TEXTURE0
    }

    @JvmStatic
    fun bindTexture(texture: Int) {
        boundTextures[activeTexture] = texture
    }

    fun getBoundTexture(unit: Int): Int = boundTextures[unit] ?: 0
}
