/*
 * Lists the categories a reflected shader parameter can fall into.
 */
package gg.quavitia.graphite.slang.reflection

public enum class SlangParameterCategory {
    Uniform,
    PushConstant,
    DescriptorTable,
    SpecializationConstant,
    Unknown,
}
