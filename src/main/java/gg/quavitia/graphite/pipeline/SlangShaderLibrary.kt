/*
 * Turns a shader key into Slang source and reads layout facts from that same text. compileGraphics
 * compiles the source with vertexMain and fragmentMain entry points and keeps the result per key.
 * pushConstantSize and descriptorBindings instead scan the source with regexes rather than asking
 * the compiler. Only compileGraphics caches, so each call to the other two rebuilds the source and
 * reads the resources again.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.slang.SlangCompilationResult
import gg.quavitia.graphite.slang.SlangCompiler
import gg.quavitia.graphite.slang.SlangEntryPoint
import gg.quavitia.graphite.slang.SlangStage
import net.prismclient.vulkan.api.descriptor.DescriptorType
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds each shader key's source from `/shaders` (its file, the key's defines, includes inlined) and compiles it once.
 */
class SlangShaderLibrary(
    private val compiler: SlangCompiler = SlangCompiler(),
) {
    /**
     * computeIfAbsent compiles a key at most once, even across threads; a compile that throws
     * stores nothing, so the next call tries again.
     */
    private val compiled = ConcurrentHashMap<String, SlangCompilationResult>()

    fun compileGraphics(shaderKey: String): SlangCompilationResult = compiled.computeIfAbsent(shaderKey) {
        compiler.compile(
            moduleName = shaderKey,
            source = source(shaderKey),
            entryPoints = listOf(
                SlangEntryPoint("vertexMain", SlangStage.Vertex),
                SlangEntryPoint("fragmentMain", SlangStage.Fragment),
            ),
        )
    }

    fun pushConstantSize(shaderKey: String): Int? {
        // Only the first push-constant cbuffer counts, and [^}]* ends it at its first closing
        // brace; gives null when the source has none.
        val block = PUSH_CONSTANTS.find(source(shaderKey)) ?: return null
        // Adds up the type of each "type name;" field with no padding: float4x4, float4 and float
        // give 64 + 16 + 4 = 84. A type missing from TYPE_SIZES throws NoSuchElementException.
        return FIELD.findAll(block.groupValues[1]).sumOf { TYPE_SIZES.getValue(it.groupValues[1]) }
    }

    fun descriptorBindings(shaderKey: String): List<RuntimeDescriptorBinding> =
        TEXTURE.findAll(source(shaderKey)).map { match ->
            RuntimeDescriptorBinding(
                set = match.groupValues[2].ifEmpty { "0" }.toInt(),
                binding = match.groupValues[1].toInt(),
                name = match.groupValues[3],
                descriptorType = DescriptorType.CombinedImageSampler,
            )
        }.toList()

    private fun source(shaderKey: String): String {
        // Unknown keys throw here, before any file is read.
        val variant = VARIANTS[shaderKey] ?: throw IllegalArgumentException("Unknown shader key $shaderKey.")
        // Defines come before the file text: core_buffers_position_color yields a "#define
        // HAS_COLOR" line and then core.slang; one-entry keys such as blit get no defines.
        return variant.drop(1).joinToString("") { "#define $it\n" } + read(variant[0])
    }

    private fun read(file: String): String {
        val text = javaClass.getResource("/shaders/$file")?.readText()
            ?: throw IllegalStateException("Missing shader source /shaders/$file.")
        // Includes are expanded recursively, each occurrence afresh, so a file included twice
        // appears twice; paths are always taken from /shaders, not from the including file's
        // folder.
        return INCLUDE.replace(text) { read(it.groupValues[1]) }
    }

    private companion object {
        // Key -> source file, then the defines naming the vertex inputs (locations as VertexFormatMapper gives them).
        val VARIANTS = mapOf(
            "core_buffers" to listOf("core.slang"),
            "core_buffers_block" to listOf("core.slang", "HAS_COLOR", "HAS_UV0", "HAS_UV1"),
            "core_buffers_block_normals" to listOf("core.slang", "HAS_COLOR", "HAS_UV0", "HAS_NORMAL"),
            "core_buffers_entity" to listOf("core.slang", "HAS_UV0", "HAS_NORMAL"),
            "core_buffers_particle" to listOf("core.slang", "HAS_COLOR", "HAS_UV0", "HAS_UV1"),
            "core_buffers_position" to listOf("core.slang"),
            "core_buffers_position_color" to listOf("core.slang", "HAS_COLOR"),
            "core_buffers_position_texture" to listOf("core.slang", "HAS_UV0"),
            "core_buffers_position_normal" to listOf("core.slang", "HAS_NORMAL"),
            "core_buffers_position_texture_color" to listOf("core.slang", "HAS_COLOR", "HAS_UV0"),
            "core_buffers_position_texture_normal" to listOf("core.slang", "HAS_UV0", "HAS_NORMAL"),
            "core_buffers_position_texture2_color" to listOf("core.slang", "HAS_COLOR", "HAS_UV0", "HAS_UV1"),
            "core_buffers_position_texture_color_normal" to listOf("core.slang", "HAS_COLOR", "HAS_UV0", "HAS_NORMAL"),
            "gui_position" to listOf("core.slang", "GUI"),
            "gui_position_color" to listOf("core.slang", "GUI", "HAS_COLOR"),
            "gui_position_texture" to listOf("core.slang", "GUI", "HAS_UV0"),
            "gui_position_texture_color" to listOf("core.slang", "GUI", "HAS_COLOR", "HAS_UV0"),
            "clouds" to listOf("core.slang", "HAS_COLOR"),
            "blit" to listOf("blit.slang"),
            "menu_blur" to listOf("menu_blur.slang"),
            "terrain" to listOf("terrain.slang"),
        )
        val TYPE_SIZES = mapOf("float" to 4, "int" to 4, "uint" to 4, "float2" to 8, "float3" to 12, "float4" to 16, "float4x4" to 64)
        val INCLUDE = Regex("""#include\s+"([^"]+)"""")
        val PUSH_CONSTANTS = Regex("""\[\[vk::push_constant]]\s*cbuffer\s+\w+\s*\{([^}]*)}""")
        val FIELD = Regex("""(\w+)\s+\w+\s*;""")
        /**
         * Only Texture2D declarations match, so other resource types produce no binding.
         */
        val TEXTURE = Regex("""\[\[vk::binding\((\d+)(?:,\s*(\d+))?\)]]\s*Texture2D\s+(\w+)""")
    }
}
