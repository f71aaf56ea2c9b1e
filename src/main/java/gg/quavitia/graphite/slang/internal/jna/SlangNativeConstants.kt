/*
 * Integer codes for the source language, compile target and parameter categories, kept as
 * compile-time constants for the JNA bindings.
 */
package gg.quavitia.graphite.slang.internal.jna

internal object SlangNativeConstants {
    const val SOURCE_LANGUAGE_SLANG: Int = 1
    const val TARGET_SPIRV: Int = 6

    /**
     * Category codes are compared by value alone, so their listing order here carries no meaning.
     */
    const val CATEGORY_UNIFORM: Int = 8
    const val CATEGORY_PUSH_CONSTANT: Int = 11
    const val CATEGORY_DESCRIPTOR_TABLE_SLOT: Int = 9
    const val CATEGORY_SPECIALIZATION_CONSTANT: Int = 10
}
