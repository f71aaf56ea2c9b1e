// Stands in for Sodium's VulkanModAccess: answers from the Vulkan mod's GraphiteInterop.
package net.caffeinemc.mods.sodium.client.vk;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;

public final class VulkanModAccess {
    private static Class<?> interop;

    private static Object call(String name) {
        try {
            if (interop == null) {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                interop = Class.forName("gg.quavitia.graphite.GraphiteInterop", true, loader != null ? loader : VulkanModAccess.class.getClassLoader());
            }
            return interop.getMethod(name).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GraphiteInterop." + name, e);
        }
    }

    public static VkDevice getDevice() {
        return (VkDevice) call("device");
    }

    public static long getAllocator() {
        return (Long) call("allocator");
    }

    public static VkCommandBuffer getCommandBuffer() {
        return (VkCommandBuffer) call("commandBuffer");
    }

    public static boolean isPushDescriptorsSupported() {
        return (Boolean) call("isPushDescriptorsSupported");
    }

    public static int getSwapChainColorFormat() {
        return (Integer) call("swapchainColorFormat");
    }

    public static int getDefaultDepthFormat() {
        return (Integer) call("defaultDepthFormat");
    }
}
