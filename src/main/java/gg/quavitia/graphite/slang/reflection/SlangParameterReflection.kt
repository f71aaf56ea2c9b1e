package gg.quavitia.graphite.slang.reflection

public data class SlangParameterReflection(
    val name: String,
    val category: SlangParameterCategory,
    val binding: Int?,
    val set: Int?,
    val sizeInBytes: Long?,
)
