/*
 * Builds a color-aspect subresource range spanning one mip level and one array layer.
 */
package gg.quavitia.graphite.qol

import net.prismclient.vulkan.api.types.flags.ImageAspect
import net.prismclient.vulkan.api.types.image.ImageSubresourceRange

fun colorSubresourceRange() = ImageSubresourceRange(ImageAspect.color, levelCount = 1, layerCount = 1)
