/*
 * Declares a JNA mapping onto the native slang library, binding each method to the exported
 * function of the same name and passing native objects as opaque Pointer handles. A caller creates
 * a session, makes a compile request from it, sets target, profile, search paths, translation
 * units and entry points, then calls spCompile. After that it reads diagnostics, entry-point code
 * or reflection handles from the request. A nullable Pointer or String return maps a native null
 * to Kotlin null.
 */
package gg.quavitia.graphite.slang.internal.jna

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

internal interface SlangNative : Library {
    fun spCreateSession(searchPath: String?): Pointer

    fun spDestroySession(session: Pointer)

    fun spCreateCompileRequest(session: Pointer): Pointer

    fun spDestroyCompileRequest(request: Pointer)

    fun spSetCodeGenTarget(request: Pointer, target: Int)

    fun spFindProfile(session: Pointer, name: String): Int

    fun spSetTargetProfile(request: Pointer, targetIndex: Int, profile: Int)

    fun spAddSearchPath(request: Pointer, searchPath: String)

    /**
     * Returns the translation unit index that spAddTranslationUnitSourceString and spAddEntryPoint
     * take, so the unit must be added before its source or entry points.
     */
    fun spAddTranslationUnit(
        request: Pointer,
        language: Int,
        moduleName: String,
    ): Int

    fun spAddTranslationUnitSourceString(
        request: Pointer,
        translationUnitIndex: Int,
        path: String?,
        source: String,
    )

    fun spAddEntryPoint(
        request: Pointer,
        translationUnitIndex: Int,
        name: String,
        stage: Int,
    ): Int

    fun spCompile(request: Pointer): Int

    fun spGetDiagnosticOutput(request: Pointer): String?

    fun spGetEntryPointCode(
        request: Pointer,
        entryPointIndex: Int,
        outSize: Pointer,
    ): Pointer?

    fun spGetReflection(request: Pointer): Pointer?

    fun spReflection_GetParameterCount(reflection: Pointer): Int

    fun spReflection_GetParameterByIndex(
        reflection: Pointer,
        index: Int,
    ): Pointer?

    fun spReflectionVariable_GetName(variable: Pointer): String?

    fun spReflectionVariable_GetBindingIndex(variable: Pointer): Int

    fun spReflectionVariable_GetBindingSpace(variable: Pointer): Int

    fun spReflectionVariable_GetCategory(variable: Pointer): Int

    fun spReflectionVariable_GetSize(variable: Pointer): Long

    fun spReflection_getEntryPointCount(reflection: Pointer): Int

    fun spReflection_getEntryPointByIndex(
        reflection: Pointer,
        index: Int,
    ): Pointer?

    fun spReflectionEntryPoint_getName(entryPoint: Pointer): String?

    companion object {
        // Native.load resolves the platform library name derived from slang and throws
        // UnsatisfiedLinkError when it cannot be found.
        fun load(): SlangNative = Native.load("slang", SlangNative::class.java)
    }
}
