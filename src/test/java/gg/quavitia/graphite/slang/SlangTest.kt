/*
 * Tests compiling shaders with Slang. SlangShaderLibrary turns shader keys into SPIR-V entry
 * points with reflection and caches the result per key. SlangCompiler checks its arguments before
 * reaching a backend and reports compile errors as VulkanException. The native backend checks the
 * SPIR-V blob it gets back. backendReturning builds that backend over a JNA proxy of SlangNative,
 * so the check can be driven with hand-made word sequences from words.
 */
package gg.quavitia.graphite.slang

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import gg.quavitia.graphite.pipeline.SlangShaderLibrary
import gg.quavitia.graphite.slang.internal.backend.SlangBackend
import gg.quavitia.graphite.slang.internal.jna.SlangNative
import gg.quavitia.graphite.slang.reflection.SlangParameterCategory
import net.prismclient.vulkan.api.core.VulkanException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SlangTest {
    private val entryPoints = listOf(SlangEntryPoint("vertexMain", SlangStage.Vertex), SlangEntryPoint("fragmentMain", SlangStage.Fragment))

    @Test
    fun `shader keys compile to SPIR-V entry points with reflection`() {
        val library = SlangShaderLibrary()
        val core = library.compileGraphics("gui_position_texture")
        assertEquals(listOf(SlangStage.Vertex, SlangStage.Fragment), core.entryPoints.map { it.stage })
        assertEquals(listOf("vertexMain", "fragmentMain"), core.entryPoints.map { it.name })
        // Every entry point must start with the SPIR-V magic number, read as a little-endian int.
        core.entryPoints.forEach { assertEquals(0x07230203, ByteBuffer.wrap(it.spirv).order(ByteOrder.LITTLE_ENDIAN).getInt(0)) }
        val push = core.reflection.parameters.single { it.category == SlangParameterCategory.PushConstant }
        // Exactly one push constant block, of 256 bytes, like the pushConstantSize below.
        assertEquals(256L, push.size)
        assertTrue(core.reflection.parameters.any { it.category == SlangParameterCategory.DescriptorTable && it.bindingIndex == 0 })
        // A second compile of the same key returns the cached object.
        assertSame(core, library.compileGraphics("gui_position_texture"))
        assertTrue(library.compileGraphics("terrain").reflection.parameters.any { it.category == SlangParameterCategory.SpecializationConstant })
        // the key's source: push block size, sampler bindings; unknown keys are refused
        assertEquals(256, library.pushConstantSize("core_buffers"))
        assertEquals(listOf("Sampler0" to 0, "Sampler2" to 1), library.descriptorBindings("core_buffers").map { it.name to it.binding })
        // A key whose source has no push block gives null, not 0.
        assertEquals(null, library.pushConstantSize("blit"))
        assertThrows(IllegalArgumentException::class.java) { library.compileGraphics("no_such_key") }
    }

    @Test
    fun `the compiler checks its arguments and reports failed compiles`() {
        // This backend fails if it is ever called, so these throws prove the checks run first: a
        // blank module name, blank source and no entry points are each refused.
        val unused = SlangCompiler { _, _, _, _ -> error("backend reached") }
        assertThrows(IllegalArgumentException::class.java) { unused.compile(" ", "float4 x;", entryPoints) }
        assertThrows(IllegalArgumentException::class.java) { unused.compile("m", "\n", entryPoints) }
        assertThrows(IllegalArgumentException::class.java) { unused.compile("m", "float4 x;", emptyList()) }
        val failed = assertThrows(VulkanException::class.java) {
            // The default backend does a real compile here, and its error message must name the
            // undefined identifier.
            SlangCompiler().compile("broken", "float4 vertexMain() : SV_Position { return undefinedName; }", entryPoints.take(1))
        }
        assertTrue(failed.message!!.contains("undefinedName"), failed.message)
    }

    /** The native backend over a library whose every entry point yields [code] (null: no blob). */
    private fun backendReturning(code: ByteArray?): SlangBackend {
        // Session and request creation get a non-null pointer, so the backend goes on to ask for
        // code. Every other call gets 0, 0L or null by its return type.
        val native = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SlangNative::class.java)) { _, method, args ->
            when (method.name) {
                "spCreateSession", "spCreateCompileRequest" -> Pointer(8)
                "spGetEntryPointCode" -> code?.let {
                    val size = args[2] as Pointer
                    // The size out-parameter is written as 8 or 4 bytes to match size_t. The copy
                    // is at least one byte because JNA rejects a zero-size Memory, while the
                    // reported size stays 0.
                    if (Native.SIZE_T_SIZE == 8) size.setLong(0, it.size.toLong()) else size.setInt(0, it.size)
                    Memory(it.size.coerceAtLeast(1).toLong()).apply { write(0, it, 0, it.size) }
                }
                else -> when (method.returnType) {
                    Int::class.java -> 0
                    Long::class.java -> 0L
                    else -> null
                }
            }
        } as SlangNative
        // The backend class is loaded by name, and its SlangNative constructor is called through
        // reflection with the proxy.
        val type = Class.forName("gg.quavitia.graphite.slang.internal.backend.NativeSlangBackend")
        return type.getDeclaredConstructor(SlangNative::class.java).apply { isAccessible = true }.newInstance(native) as SlangBackend
    }

    /**
     * Packs the ints 4 bytes each into a little-endian array, as SPIR-V words.
     */
    private fun words(vararg words: Int) = ByteBuffer.allocate(words.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { words.forEach(::putInt) }.array()

    @Test
    fun `the native backend checks the SPIR-V it gets back`() {
        val header = intArrayOf(0x07230203, 0x00010500, 0, 8, 0)
        val entryPoint = intArrayOf(4 shl 16 or 15, 0, 1, 0x6e69616d, 0) // OpEntryPoint Vertex %1 "main"
        fun compiled(code: ByteArray?) = SlangCompiler(backendReturning(code)).compile("m", "source", entryPoints.take(1))
        // The name comes from the blob's entry point instruction, not from the requested
        // vertexMain.
        assertEquals("main", compiled(words(*header, *entryPoint)).entryPoints.single().name)
        for ((case, code) in listOf(
            "no blob" to null,
            "empty" to ByteArray(0),
            "too small" to words(0x07230203, 0, 0, 0),
            "not whole words" to words(*header) + 0,
            "wrong magic" to words(0x03022307, 0, 0, 8, 0),
            "no entry point" to words(*header, 2 shl 16 or 17, 1),
            "zero-length instruction" to words(*header, 0, *entryPoint),
        )) {
            // Each malformed blob must fail with VulkanException, and the case label becomes the
            // assertion message.
            assertThrows(VulkanException::class.java, { compiled(code) }, case)
        }
    }
}
