/*
 * Compiles Slang source to SPIR-V through a native library bound by JNA, and returns one binary
 * per entry point plus reflection that may come back empty. compile creates a session and a
 * compile request, sets the SPIR-V target, the profile, the search paths and one translation unit,
 * and registers each requested entry point. It then compiles and copies and checks each code blob,
 * and nested finally blocks destroy the request and then the session. Each blob must pass a header
 * check and contain an OpEntryPoint, whose name becomes the reported name. Reflection reading
 * swallows native failures and substitutes placeholder names or empty lists, so a result is still
 * returned.
 */
package gg.quavitia.graphite.slang.internal.backend

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import gg.quavitia.graphite.slang.SlangCompilationResult
import gg.quavitia.graphite.slang.SlangCompiledEntryPoint
import gg.quavitia.graphite.slang.SlangCompilerOptions
import gg.quavitia.graphite.slang.SlangEntryPoint
import gg.quavitia.graphite.slang.internal.jna.SlangNative
import gg.quavitia.graphite.slang.internal.jna.SlangNativeConstants
import gg.quavitia.graphite.slang.reflection.SlangEntryPointReflection
import gg.quavitia.graphite.slang.reflection.SlangParameterCategory
import gg.quavitia.graphite.slang.reflection.SlangParameterReflection
import gg.quavitia.graphite.slang.reflection.SlangProgramReflection
import net.prismclient.vulkan.api.core.VulkanException

/**
 * A single-method contract, so a backend can be supplied as a lambda; the native implementation
 * reports failures as VulkanException.
 */
public fun interface SlangBackend {

    public fun compile(
        moduleName: String,
        source: String,
        entryPoints: List<SlangEntryPoint>,
        options: SlangCompilerOptions,
    ): SlangCompilationResult

    public companion object {
        /**
         * Calls SlangNative.load() on every call and wraps the result in a new backend instance.
         */
        public fun default(): SlangBackend = NativeSlangBackend(
            native = SlangNative.load(),
        )
    }
}

/**
 * Holds nothing but the native binding, and each compile call creates and tears down its own
 * session, so calls share no native objects.
 */
private class NativeSlangBackend(private val native: SlangNative) : SlangBackend {

    override fun compile(
        moduleName: String,
        source: String,
        entryPoints: List<SlangEntryPoint>,
        options: SlangCompilerOptions,
    ): SlangCompilationResult {
        val session = native.spCreateSession(null)
        if (session == Pointer.NULL) {
            throw VulkanException("Failed to create Slang session.")
        }

        // The outer try destroys the session even when request creation fails. The inner try
        // releases the request first, so the request never outlives its session.
        try {
            val compileRequest = native.spCreateCompileRequest(session)
            if (compileRequest == Pointer.NULL) {
                throw VulkanException("Failed to create Slang compile request.")
            }

            try {
                // Code generation target: SPIR-V
                native.spSetCodeGenTarget(compileRequest, SlangNativeConstants.TARGET_SPIRV)
                // The profile is looked up by the name in options and applied to target index 0,
                // the only target set on this request.
                val profile = native.spFindProfile(session, options.profile)
                native.spSetTargetProfile(compileRequest, 0, profile)
                // bind fixes the request as the first argument, so each search path string becomes
                // spAddSearchPath(compileRequest, path).
                options.searchPaths.forEach(native::spAddSearchPath bind compileRequest)

                // Source language: Slang
                val translationUnit = native.spAddTranslationUnit(
                    compileRequest,
                    SlangNativeConstants.SOURCE_LANGUAGE_SLANG,
                    moduleName,
                )
                // The file name comes from the module name, so module "lighting" is added as
                // "lighting.slang".
                native.spAddTranslationUnitSourceString(
                    compileRequest,
                    translationUnit,
                    "$moduleName.slang",
                    source,
                )

                // Each requested entry point is paired with the index the native side returns, and
                // that index later fetches its code, so the result keeps the order of entryPoints.
                val resolvedEntryPoints = entryPoints.map { entryPoint ->
                    val index = native.spAddEntryPoint(
                        compileRequest,
                        translationUnit,
                        entryPoint.name,
                        entryPoint.stage.nativeValue,
                    )
                    entryPoint to index
                }

                val result = native.spCompile(compileRequest)
                // Any nonzero status counts as failure. Diagnostic text is preferred, with a
                // message holding the raw code as the fallback when none is returned.
                if (result != 0) {
                    val diagnostics = native.spGetDiagnosticOutput(compileRequest)
                        ?: "Slang compilation failed with code $result."
                    throw VulkanException(diagnostics)
                }

                val compiledEntryPoints = resolvedEntryPoints.map { (entryPoint, index) ->
                    val sizeHolder = Memory(Native.SIZE_T_SIZE.toLong())
                    val codePtr = native.spGetEntryPointCode(compileRequest, index, sizeHolder)
                        ?: throw VulkanException("Slang produced no code blob for ${entryPoint.name}.")
                    val codeSize = sizeHolder.readSizeT()
                    // Rejects empty blobs and sizes above Int.MAX_VALUE, because getByteArray
                    // takes an Int length; a 3_000_000_000-byte blob fails here instead of
                    // wrapping in toInt().
                    if (codeSize <= 0L) {
                        throw VulkanException("Slang produced an empty code blob for ${entryPoint.name}.")
                    }
                    if (codeSize > Int.MAX_VALUE.toLong()) {
                        throw VulkanException(
                            "Slang produced a code blob that is too large for ${entryPoint.name}: $codeSize bytes."
                        )
                    }
                    // The bytes are copied into a Java array before the finally block destroys the
                    // request.
                    val code = codePtr.getByteArray(0, codeSize.toInt())
                    validateSpirv(entryPoint.name, code)
                    // The reported name is read from the emitted SPIR-V OpEntryPoint rather than
                    // taken from the requested name.
                    SlangCompiledEntryPoint(
                        name = readSpirvEntryPointName(code)
                            ?: throw VulkanException("Slang produced no OpEntryPoint name for ${entryPoint.name}."),
                        stage = entryPoint.stage,
                        spirv = code,
                    )
                }

                return SlangCompilationResult(
                    entryPoints = compiledEntryPoints,
                    reflection = tryReadReflection(compileRequest),
                )
            } finally {
                native.spDestroyCompileRequest(compileRequest)
            }
        } finally {
            native.spDestroySession(session)
        }
    }

    /**
     * Reflection is optional. A null or NULL pointer, or any exception while reading, yields empty
     * parameter and entry point lists instead of failing the compile.
     */
    private fun tryReadReflection(compileRequest: Pointer): SlangProgramReflection {
        return runCatching {
            native.spGetReflection(compileRequest)
                ?.takeIf { it != Pointer.NULL }
                ?.let(::readReflection)
        }.getOrNull() ?: SlangProgramReflection(emptyList(), emptyList())
    }

    /**
     * Counts are clamped so a negative or huge native count cannot size the lists without bound: a
     * count of -1 gives 0 entries and 10000 gives 4096. Each element is read on its own, so one
     * failing lookup only replaces that element with a placeholder.
     */
    private fun readReflection(reflection: Pointer): SlangProgramReflection {
        val parameterCount = safeReflection(0) {
            native.spReflection_GetParameterCount(reflection)
        }.coerceIn(0, MAX_REFLECTION_PARAMETERS)
        val parameters = List(parameterCount) { index ->
            safeReflection(
                SlangParameterReflection(
                    name = "parameter$index",
                    category = SlangParameterCategory.Unknown,
                    bindingIndex = null,
                    bindingSpace = null,
                    size = null,
                )
            ) {
                val parameter = native.spReflection_GetParameterByIndex(reflection, index)
                    ?.takeIf { it != Pointer.NULL }
                if (parameter == null) {
                    SlangParameterReflection(
                        name = "parameter$index",
                        category = SlangParameterCategory.Unknown,
                        bindingIndex = null,
                        bindingSpace = null,
                        size = null,
                    )
                } else {
                    // Native values below zero mean absent and become null, and a missing name
                    // falls back to "parameter" followed by the index, such as parameter2.
                    SlangParameterReflection(
                        name = native.spReflectionVariable_GetName(parameter) ?: "parameter$index",
                        category = native.spReflectionVariable_GetCategory(parameter).toCategory(),
                        bindingIndex = native.spReflectionVariable_GetBindingIndex(parameter).takeIf { it >= 0 },
                        bindingSpace = native.spReflectionVariable_GetBindingSpace(parameter).takeIf { it >= 0 },
                        size = native.spReflectionVariable_GetSize(parameter).takeIf { it >= 0L },
                    )
                }
            }
        }
        val entryPointCount = safeReflection(0) {
            native.spReflection_getEntryPointCount(reflection)
        }.coerceIn(0, MAX_REFLECTION_ENTRY_POINTS)
        val entryPoints = List(entryPointCount) { index ->
            safeReflection(
                SlangEntryPointReflection(
                    name = "entryPoint$index",
                    parameterCount = parameterCount,
                )
            ) {
                val entryPoint = native.spReflection_getEntryPointByIndex(reflection, index)
                    ?.takeIf { it != Pointer.NULL }
                // Every entry point reports the program-wide parameter count rather than a count
                // of its own.
                SlangEntryPointReflection(
                    name = entryPoint?.let(native::spReflectionEntryPoint_getName) ?: "entryPoint$index",
                    parameterCount = parameterCount,
                )
            }
        }
        return SlangProgramReflection(
            parameters = parameters,
            entryPoints = entryPoints,
        )
    }
}

private const val SPIRV_MAGIC = 0x07230203

private const val SPIRV_OP_ENTRY_POINT = 15

private const val MAX_REFLECTION_PARAMETERS = 4096

private const val MAX_REFLECTION_ENTRY_POINTS = 256

/**
 * runCatching catches any Throwable thrown by block, and the default is returned in its place.
 */
private inline fun <T> safeReflection(default: T, block: () -> T): T =
    runCatching(block).getOrElse { default }

/**
 * Reads a size_t written by native code. On 4-byte platforms the int is masked to unsigned, so a
 * stored -1 reads as 4294967295 rather than -1.
 */
private fun Memory.readSizeT(): Long {
    return when (Native.SIZE_T_SIZE) {
        4 -> getInt(0).toLong() and 0xffff_ffffL
        8 -> getLong(0)
        else -> throw IllegalStateException("Unsupported size_t width: ${Native.SIZE_T_SIZE}")
    }
}

/**
 * Checks only the header. The blob must hold at least 5 words (20 bytes) and a whole number of
 * 4-byte words, and its little-endian first word must equal SPIRV_MAGIC. A mismatch reports the
 * magic that was read and up to the first 8 bytes in hex.
 */
private fun validateSpirv(entryPointName: String, spirv: ByteArray) {
    if (spirv.size < 5 * 4) {
        throw VulkanException(
            "Slang produced an invalid SPIR-V blob for $entryPointName: " +
                "blob is too small (${spirv.size} bytes)."
        )
    }
    if (spirv.size % 4 != 0) {
        throw VulkanException(
            "Slang produced an invalid SPIR-V blob for $entryPointName: " +
                "size must be a multiple of 4 bytes, got ${spirv.size}."
        )
    }
    val magic = (spirv[0].toUnsignedUInt() or (spirv[1].toUnsignedUInt() shl 8) or
        (spirv[2].toUnsignedUInt() shl 16) or (spirv[3].toUnsignedUInt() shl 24))
    if (magic != SPIRV_MAGIC.toUInt()) {
        val prefix = spirv.take(8).joinToString(" ") { "%02X".format(it.toInt() and 0xff) }
        throw VulkanException(
            "Slang produced a non-binary SPIR-V blob for $entryPointName " +
                "(magic 0x${magic.toString(16)}; first bytes: $prefix)."
        )
    }
}

/**
 * Skips the 5-word header and walks the instructions by the word count held in the upper 16 bits
 * of each first word, returning the literal name of the first OpEntryPoint. In an OpEntryPoint the
 * name starts at offset 3, after the execution model and the function id. A zero word count would
 * never advance the index, so it ends the scan with null.
 */
private fun readSpirvEntryPointName(spirv: ByteArray): String? {
    val wordCount = spirv.size / 4
    var wordIndex = 5
    while (wordIndex < wordCount) {
        val instruction = spirv.readSpirvWord(wordIndex)
        val wordCountForInstruction = instruction ushr 16
        val opcode = instruction and 0xFFFF
        if (wordCountForInstruction <= 0) {
            return null
        }
        if (opcode == SPIRV_OP_ENTRY_POINT && wordCountForInstruction >= 4) {
            return spirv.readSpirvString(wordIndex + 3)
        }
        wordIndex += wordCountForInstruction
    }
    return null
}

/**
 * Assembles a little-endian 32-bit word, so the caller must keep wordIndex * 4 + 3 inside the
 * array.
 */
private fun ByteArray.readSpirvWord(wordIndex: Int): Int {
    val byteIndex = wordIndex * 4
    return (this[byteIndex].toInt() and 0xff) or
        ((this[byteIndex + 1].toInt() and 0xff) shl 8) or
        ((this[byteIndex + 2].toInt() and 0xff) shl 16) or
        ((this[byteIndex + 3].toInt() and 0xff) shl 24)
}

/**
 * Gathers bytes word by word, low byte first, up to the first zero byte, and decodes them as
 * UTF-8. If no terminator appears before the array ends, whatever was gathered is returned.
 */
private fun ByteArray.readSpirvString(startWordIndex: Int): String {
    val chars = ArrayList<Byte>()
    var wordIndex = startWordIndex
    while (wordIndex * 4 < size) {
        val word = readSpirvWord(wordIndex)
        repeat(4) { byteOffset ->
            val value = ((word ushr (byteOffset * 8)) and 0xFF).toByte()
            if (value == 0.toByte()) {
                return chars.toByteArray().toString(Charsets.UTF_8)
            }
            chars.add(value)
        }
        wordIndex += 1
    }
    return chars.toByteArray().toString(Charsets.UTF_8)
}

private fun Byte.toUnsignedUInt(): UInt = toInt().and(0xff).toUInt()

/**
 * Maps native category codes to the public enum, and any code not listed becomes Unknown.
 */
private fun Int.toCategory(): SlangParameterCategory {
    return when (this) {
        SlangNativeConstants.CATEGORY_UNIFORM -> SlangParameterCategory.Uniform
        SlangNativeConstants.CATEGORY_PUSH_CONSTANT -> SlangParameterCategory.PushConstant
        SlangNativeConstants.CATEGORY_DESCRIPTOR_TABLE_SLOT -> SlangParameterCategory.DescriptorTable
        SlangNativeConstants.CATEGORY_SPECIALIZATION_CONSTANT -> SlangParameterCategory.SpecializationConstant
        else -> SlangParameterCategory.Unknown
    }
}

/**
 * Partially applies the first argument, turning a two-argument function into one that takes only
 * the string.
 */
private infix fun ((Pointer, String) -> Unit).bind(pointer: Pointer): (String) -> Unit {
    return { value -> this(pointer, value) }
}
