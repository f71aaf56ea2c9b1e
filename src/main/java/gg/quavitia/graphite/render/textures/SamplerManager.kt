/*
 * Builds Vulkan texture samplers from a mip-level limit plus a byte of option bits, and caches one
 * sampler per distinct combination. Both public getters go through the same cache, and the handle
 * variant only unwraps the raw handle.
 */
package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.GraphiteVK
import java.util.concurrent.ConcurrentHashMap
import net.prismclient.vulkan.api.descriptor.Filter
import net.prismclient.vulkan.api.descriptor.Sampler
import net.prismclient.vulkan.api.descriptor.SamplerAddressMode
import net.prismclient.vulkan.api.descriptor.SamplerConfig
import net.prismclient.vulkan.api.descriptor.SamplerMipmapMode
import net.prismclient.vulkan.api.interop.RawHandles

object SamplerManager {

    /**
     * Keyed by the packed maxLod/flags value from getTextureSampler.
     */
    private val cache = ConcurrentHashMap<Int, Sampler>()

    /**
     * Bits are OR-ed together into the flags byte.
     */
    const val CLAMP_BIT: Byte = 1
    const val LINEAR_FILTERING_BIT: Byte = 2
    const val USE_MIPMAPS_BIT: Byte = 4
    const val MIPMAP_LINEAR_FILTERING_BIT: Byte = 8

    fun getTextureSamplerHandle(maxLod: Int, flags: Byte): Long {
        return RawHandles.sampler(getTextureSampler(maxLod, flags))
    }

    fun getTextureSampler(maxLod: Int, flags: Byte): Sampler {
        // Negative maxLod counts as 0. Example: maxLod 4 with flags 6 (linear plus mipmaps) gives
        // (4 shl 8) or 6 = 1030.
        val key = ((maxLod.coerceAtLeast(0) and 0xFFFF) shl 8) or (flags.toInt() and 0xFF)

        // computeIfAbsent runs the creation block only when the key is absent, so repeated
        // requests reuse one sampler.
        return cache.computeIfAbsent(key) {
            val useLinearFiltering = flags has LINEAR_FILTERING_BIT
            val clamping = flags has CLAMP_BIT
            val mipmapping = flags has USE_MIPMAPS_BIT
            val mipmapLinearFiltering = flags has MIPMAP_LINEAR_FILTERING_BIT

            GraphiteVK.device.createSampler(SamplerConfig(
                magFilter = if (useLinearFiltering) Filter.Linear else Filter.Nearest,
                minFilter = if (useLinearFiltering) Filter.Linear else Filter.Nearest,
                mipmapMode = if (mipmapLinearFiltering) SamplerMipmapMode.Linear else SamplerMipmapMode.Nearest,
                addressModeU = if (clamping) SamplerAddressMode.ClampToEdge else SamplerAddressMode.Repeat,
                addressModeV = if (clamping) SamplerAddressMode.ClampToEdge else SamplerAddressMode.Repeat,
                addressModeW = if (clamping) SamplerAddressMode.ClampToEdge else SamplerAddressMode.Repeat,
                maxLod = if (mipmapping) maxLod.coerceAtLeast(0).toFloat() else 0f
            ))
        }
    }

    /**
     * Infix `and` binds tighter than `!=`, so this masks first, then compares.
     */
    private infix fun Byte.has(flag: Byte) = this.toInt() and flag.toInt() != 0
}
