package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.render.textures.GraphiteImage;
import gg.quavitia.graphite.render.textures.Textures;

import java.nio.ByteBuffer;

import net.minecraft.unmapped.C_88095733;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Puts the game's textures into Vulkan images registered in {@link Textures} under their GL ids.
 */
@Mixin(C_88095733.class)
public class MixinTextureUtil {

    // Allocates an image of the size, laid out as the game's ARGB ints lie in memory, under the GL id.
    @Overwrite
    public static void allocateTextureImpl(int texture, int mipLevels, int width, int height) {
        Textures.setTexture(texture, GraphiteImage.Companion.builder(width, height)
                .setFormat(VK10.VK_FORMAT_B8G8R8A8_UNORM)
                .setUsage(VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT | VK10.VK_IMAGE_USAGE_SAMPLED_BIT)
                .setName("texture " + texture)
                .createVulkanImage());
    }

    // Writes the pixels into the texture bound on the active unit; the images have one level, so higher ones are skipped.
    @Overwrite
    private static void uploadTextureSub(int level, int[] data, int width, int height, int x, int y, boolean blur, boolean clamp, boolean mipmap) {
        if (level > 0) {
            return;
        }
        ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
        pixels.asIntBuffer().put(data, 0, width * height);
        Textures.INSTANCE.getBoundTexture(GLTextureBridge.INSTANCE.getActiveTexture())
                .uploadSubTextureAsync(0, width, height, x, y, 0, 0, 0, pixels);
        MemoryUtil.memFree(pixels);
    }

    // Frees the texture's image.
    @Overwrite
    public static void m_63913887(int texture) {
        Textures.deleteTexture(texture);
    }
}
