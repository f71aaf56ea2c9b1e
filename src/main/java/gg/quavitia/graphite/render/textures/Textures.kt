package gg.quavitia.graphite.render.textures

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.pipeline.RenderState
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_SAMPLED_BIT
import org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT

object Textures {
    const val LIGHT_UNIT = 2

    // GL id under which the main target's copy is bound (no GL texture has it).
    const val MAIN_TARGET_TEXTURE = -1

    // Shader sampler name -> texture unit.
    private val samplerUnits = mapOf("Sampler0" to 0, "Sampler1" to 1, "Sampler2" to LIGHT_UNIT)

    // GL texture id -> image.
    private val images = HashMap<Int, GraphiteImage>()
    private var lightTexture: GraphiteImage? = null

    val whiteTexture: GraphiteImage by lazy {
        val image = GraphiteImage.builder(1, 1)
            .setFormat(VK_FORMAT_R8G8B8A8_UNORM)
            .setUsage(VK_IMAGE_USAGE_TRANSFER_DST_BIT or VK_IMAGE_USAGE_SAMPLED_BIT)
            .setName("white")
            .createVulkanImage()
        val pixel = MemoryUtil.memAlloc(4).putInt(0, -1)
        image.uploadSubTextureAsync(0, 1, 1, 0, 0, 0, 0, 0, pixel)
        MemoryUtil.memFree(pixel)
        image
    }

    fun getBoundTexture(unit: Int): GraphiteImage? =
        if (unit == LIGHT_UNIT) lightTexture else images[GLTextureBridge.getBoundTexture(unit)]

    // Puts the image under the GL texture id; the image it replaces is freed.
    @JvmStatic
    fun setTexture(id: Int, image: GraphiteImage) {
        images.put(id, image)?.free()
    }

    @JvmStatic
    fun deleteTexture(id: Int) {
        images.remove(id)?.free()
    }

    fun getTextureIdx(name: String): Int =
        samplerUnits[name] ?: throw IllegalArgumentException("Unknown sampler $name")

    fun setLightTexture(image: GraphiteImage) {
        lightTexture = image
        RenderState.lightmapEnabled = true
    }
}
