/*
 * Reads boolean JVM system properties prefixed with "graphite.", treating absent ones as false.
 */
package gg.quavitia.graphite.props

object Props {
    @JvmField
    val VALIDATION_LAYERS = booleanValue("validation")

    @JvmStatic
    fun booleanValue(key: String): Boolean = System.getProperty("graphite.$key", "false").toBoolean()

}
