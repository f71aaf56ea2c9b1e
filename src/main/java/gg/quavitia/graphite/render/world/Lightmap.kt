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

	@Volatile
	private var available = false

	private lateinit var lightmapImage: GraphiteImage
	private var pixelBuffer: ByteBuffer? = null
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
				val offset = (sky * SIZE + block) * 4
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
		val skyLight = skyBright * 0.95f + 0.05f
		val r0 = if (lightningOn > 0.5f) {
			lightLevels[sky]
		} else {
			lightLevels[sky] * skyLight
		}
		val g0 = lightLevels[block] * (flickerValue * 0.1f + 1.5f)

		var finalR: Float
		var finalG: Float
		var finalB: Float
		if (dimensionType == 1) {
			val b1 = g0 * ((g0 * 0.6f + 0.4f) * 0.6f + 0.4f)
			val b2 = g0 * (g0 * g0 * 0.6f + 0.4f)
			finalR = 0.22f + g0 * 0.75f
			finalG = 0.28f + b1 * 0.75f
			finalB = 0.25f + b2 * 0.75f
		} else {
			val r1 = r0 * (skyBright * 0.65f + 0.35f)
			val g2 = r0 * (skyBright * 0.65f + 0.35f)
			val b3 = g0 * ((g0 * 0.6f + 0.4f) * 0.6f + 0.4f)
			val b4 = g0 * (g0 * g0 * 0.6f + 0.4f)
			finalR = 0.03f + (r1 + g0) * 0.96f
			finalG = 0.03f + (g2 + b3) * 0.96f
			finalB = 0.03f + (r0 + b4) * 0.96f
			if (skyDarknessBlend > 0.0f) {
				val b5 = 1.0f - skyDarknessBlend
				finalR = finalR * b5 + finalR * 0.7f * skyDarknessBlend
				finalG = finalG * b5 + finalG * 0.6f * skyDarknessBlend
				finalB = finalB * b5 + finalB * 0.6f * skyDarknessBlend
			}
		}

		if (nightVisionStrength > 0.0f) {
			val maxComp = max(finalR, max(finalG, finalB))
			val t = 1.0f / max(maxComp, 1.0e-6f)
			finalR = finalR * (1.0f - nightVisionStrength) + finalR * t * nightVisionStrength
			finalG = finalG * (1.0f - nightVisionStrength) + finalG * t * nightVisionStrength
			finalB = finalB * (1.0f - nightVisionStrength) + finalB * t * nightVisionStrength
		}

		finalR = finalR.clamp01()
		finalG = finalG.clamp01()
		finalB = finalB.clamp01()

		val v_r = 1.0f - pow4(1.0f - finalR)
		val v_g = 1.0f - pow4(1.0f - finalG)
		val v_b = 1.0f - pow4(1.0f - finalB)
		finalR = finalR.mix(v_r, gamma)
		finalG = finalG.mix(v_g, gamma)
		finalB = finalB.mix(v_b, gamma)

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
