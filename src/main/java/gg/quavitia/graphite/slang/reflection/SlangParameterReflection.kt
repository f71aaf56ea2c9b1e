/*
 * Describes one reflected parameter by name and category; binding index, binding space and size
 * may be absent.
 */
package gg.quavitia.graphite.slang.reflection

public data class SlangParameterReflection(
    val name: String,
    val category: SlangParameterCategory,
    val bindingIndex: Int?,
    val bindingSpace: Int?,
    val size: Long?,
)
