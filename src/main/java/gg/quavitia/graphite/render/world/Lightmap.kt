/*
 * Keeps a 16x16 RGBA lightmap texture on the GPU, indexed by sky level (rows) and block level
 * (columns). init creates the Vulkan image and a native pixel buffer and installs the image as the
 * light texture. dispatch recomputes every texel on the CPU from per-level brightness and
 * environment inputs, then queues an async upload. A hash of the inputs lets dispatch skip
 * unchanged frames, and cleanup releases both resources. init must run before dispatch does any
 * work.
 */
package gg.quavitia.graphite.render.world

import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import java.nio.ByteBuffer
import kotlin.math.max
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_SAMPLED_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_STORAGE_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSFER_SRC_BIT

/**
 * Owns the GPU lightmap texture and registers it as the light texture.
 */
object Lightmap {

	private const val SIZE = 16

	/**
	 * Volatile so readers of isAvailable on other threads see writes from init and cleanup, since
	 * only init is synchronized.
	 */
	@Volatile
	private var available = false

	private lateinit var lightmapImage: GraphiteImage
	private var pixelBuffer: ByteBuffer? = null
	/**
	 * Hash of the inputs behind the last queued upload; cleanup resets it to 0.
	 */
	private var lastUploadSignature = 0

	@JvmStatic
	@Synchronized
	fun init() {
		if (available) {
			return
		}
		lightmapImage = GraphiteImage.builder(SIZE, SIZE)
			.setFormat(VK_FORMAT_R8G8B8A8_UNORM)
			.setUsage(
				VK_IMAGE_USAGE_TRANSFER_DST_BIT or VK_IMAGE_USAGE_TRANSFER_SRC_BIT or VK_IMAGE_USAGE_SAMPLED_BIT or
					VK_IMAGE_USAGE_STORAGE_BIT
			)
			.setLinearFiltering(true)
			.setClamp(true)
			.setName("gpu_lightmap")
			.createVulkanImage()
		// 16*16*4 = 1024 bytes, one RGBA quad per texel; this native memory is not garbage
		// collected, so cleanup must free it.
		pixelBuffer = MemoryUtil.memAlloc(SIZE * SIZE * 4)
		Textures.setLightTexture(lightmapImage)
		available = true
	}

	@JvmStatic
	fun isAvailable(): Boolean {
		return available
	}

	@JvmStatic
	fun getInstance(): Lightmap {
		return this
	}

	fun getLightmapImage(): GraphiteImage {
		return lightmapImage
	}

	fun dispatch(
		lightLevels: FloatArray,
		skyBright: Float,
		flickerValue: Float,
		skyDarknessBlend: Float,
		gamma: Float,
		nightVisionStrength: Float,
		lightningOn: Float,
		dimensionType: Int,
	) {
		// Both the hash and computeColor read lightLevels[0..15], so shorter arrays are rejected;
		// extra entries are ignored.
		if (!available || lightLevels.size < SIZE) {
			return
		}

		val signature = lightmapSignature(
			lightLevels,
			skyBright,
			flickerValue,
			skyDarknessBlend,
			gamma,
			nightVisionStrength,
			lightningOn,
			dimensionType,
		)
		if (signature == lastUploadSignature) {
			return
		}

		val pixels = requireNotNull(pixelBuffer) { "GPU lightmap pixel buffer is not initialized." }
		for (sky in 0 until SIZE) {
			for (block in 0 until SIZE) {
				val color = computeColor(
					lightLevels = lightLevels,
					block = block,
					sky = sky,
					skyBright = skyBright,
					flickerValue = flickerValue,
					skyDarknessBlend = skyDarknessBlend,
					gamma = gamma,
					nightVisionStrength = nightVisionStrength,
					lightningOn = lightningOn,
					dimensionType = dimensionType,
				)
				// Row-major with sky as the row: sky 2, block 3 gives (2*16+3)*4 = 140.
				val offset = (sky * SIZE + block) * 4
				// Channels are clamped to [0,1], so adding 0.5 rounds to 0..255; values above 127
				// wrap to negative bytes but keep the same unsigned bit pattern.
				pixels.put(offset, (color.red * 255.0f + 0.5f).toInt().toByte())
				pixels.put(offset + 1, (color.green * 255.0f + 0.5f).toInt().toByte())
				pixels.put(offset + 2, (color.blue * 255.0f + 0.5f).toInt().toByte())
				pixels.put(offset + 3, 0xFF.toByte())
			}
		}

		lightmapImage.uploadSubTextureAsync(
			0,
			SIZE,
			SIZE,
			0,
			0,
			0,
			0,
			0,
			pixels,
		)
		// Recorded only after the upload is queued, so an early return never marks stale pixels as
		// uploaded.
		lastUploadSignature = signature
	}

	fun cleanup() {
		if (!available) {
			return
		}

		lightmapImage.free()
		pixelBuffer?.let(MemoryUtil::memFree)
		pixelBuffer = null
		lastUploadSignature = 0
		available = false
	}

	private fun lightmapSignature(
		lightLevels: FloatArray,
		skyBright: Float,
		flickerValue: Float,
		skyDarknessBlend: Float,
		gamma: Float,
		nightVisionStrength: Float,
		lightningOn: Float,
		dimensionType: Int,
	): Int {
		// Hashes raw float bits, so 0.0f and -0.0f count as different inputs.
		var hash = 1
		for (value in 0 until SIZE) {
			hash = 31 * hash + lightLevels[value].toBits()
		}
		hash = 31 * hash + skyBright.toBits()
		hash = 31 * hash + flickerValue.toBits()
		hash = 31 * hash + skyDarknessBlend.toBits()
		hash = 31 * hash + gamma.toBits()
		hash = 31 * hash + nightVisionStrength.toBits()
		hash = 31 * hash + lightningOn.toBits()
		hash = 31 * hash + dimensionType
		return hash
	}

	private fun computeColor(
		lightLevels: FloatArray,
		block: Int,
		sky: Int,
		skyBright: Float,
		flickerValue: Float,
		skyDarknessBlend: Float,
		gamma: Float,
		nightVisionStrength: Float,
		lightningOn: Float,
		dimensionType: Int,
	): Color {
		// Maps skyBright 0..1 to 0.05..1.0, so sky light never fully vanishes.
		val skyLight = skyBright * 0.95f + 0.05f
		// While lightningOn exceeds 0.5, sky levels skip the brightness factor and use full
		// strength.
		val skyLevel = if (lightningOn > 0.5f) {
			lightLevels[sky]
		} else {
			lightLevels[sky] * skyLight
		}
		// Flicker 0 scales block light by 1.5; flicker 1 scales it by 1.6.
		val blockLevel = lightLevels[block] * (flickerValue * 0.1f + 1.5f)

		var finalR: Float
		var finalG: Float
		var finalB: Float
		// Dimension type 1 ignores sky light and the darkness blend, using a fixed base tint plus
		// block light.
		if (dimensionType == 1) {
			// Green and blue fall off faster than red at low levels, warming dim block light:
			// level 0.5 gives green 0.41 and blue 0.275.
			val blockGreen = blockLevel * ((blockLevel * 0.6f + 0.4f) * 0.6f + 0.4f)
			val blockBlue = blockLevel * (blockLevel * blockLevel * 0.6f + 0.4f)
			finalR = 0.22f + blockLevel * 0.75f
			finalG = 0.28f + blockGreen * 0.75f
			finalB = 0.25f + blockBlue * 0.75f
		} else {
			val skyRed = skyLevel * (skyBright * 0.65f + 0.35f)
			val skyGreen = skyLevel * (skyBright * 0.65f + 0.35f)
			val blockGreen = blockLevel * ((blockLevel * 0.6f + 0.4f) * 0.6f + 0.4f)
			val blockBlue = blockLevel * (blockLevel * blockLevel * 0.6f + 0.4f)
			finalR = 0.03f + (skyRed + blockLevel) * 0.96f
			finalG = 0.03f + (skyGreen + blockGreen) * 0.96f
			finalB = 0.03f + (skyLevel + blockBlue) * 0.96f
			if (skyDarknessBlend > 0.0f) {
				val kept = 1.0f - skyDarknessBlend
				// At a blend of 1, the channels scale by 0.7, 0.6 and 0.6.
				finalR = finalR * kept + finalR * 0.7f * skyDarknessBlend
				finalG = finalG * kept + finalG * 0.6f * skyDarknessBlend
				finalB = finalB * kept + finalB * 0.6f * skyDarknessBlend
			}
		}

		if (nightVisionStrength > 0.0f) {
			// At strength 1, the colour is scaled so its brightest channel reaches 1; the 1e-6
			// floor avoids dividing by zero on black.
			val maxComponent = max(finalR, max(finalG, finalB))
			val scale = 1.0f / max(maxComponent, 1.0e-6f)
			finalR = finalR * (1.0f - nightVisionStrength) + finalR * scale * nightVisionStrength
			finalG = finalG * (1.0f - nightVisionStrength) + finalG * scale * nightVisionStrength
			finalB = finalB * (1.0f - nightVisionStrength) + finalB * scale * nightVisionStrength
		}

		finalR = finalR.clamp01()
		finalG = finalG.clamp01()
		finalB = finalB.clamp01()

		// 1-(1-x)^4 lifts dark values, for example 0.5 becomes 0.9375; gamma blends from linear
		// (0) to this curve (1).
		val brightR = 1.0f - pow4(1.0f - finalR)
		val brightG = 1.0f - pow4(1.0f - finalG)
		val brightB = 1.0f - pow4(1.0f - finalB)
		finalR = finalR.mix(brightR, gamma)
		finalG = finalG.mix(brightG, gamma)
		finalB = finalB.mix(brightB, gamma)

		// Remaps the result into [0.03, 0.99], so no texel is fully black.
		return Color(
			(finalR * 0.96f + 0.03f).clamp01(),
			(finalG * 0.96f + 0.03f).clamp01(),
			(finalB * 0.96f + 0.03f).clamp01(),
		)
	}

	private fun Float.clamp01(): Float {
		return coerceIn(0.0f, 1.0f)
	}

	private fun Float.mix(other: Float, fraction: Float): Float {
		return this * (1.0f - fraction) + other * fraction
	}

	private fun pow4(value: Float): Float {
		return value * value * value * value
	}

	private data class Color(
		val red: Float,
		val green: Float,
		val blue: Float,
	)
}
