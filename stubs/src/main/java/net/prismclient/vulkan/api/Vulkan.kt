// Stands in for the unavailable net.prismclient.vulkan wrapper library: a small replacement over LWJGL Vulkan
// with only the members Graphite calls.
//
// Call forms the mod wrote two ways, one declared here (the other callers were mended in place):
// - PipelineStageMask, AccessMask: PascalCase constants (Frame.kt); ImageUtil.kt's camelCase mended.
// - ImageAspect: camelCase constants; qol/Utils.kt and Frame.kt's PascalCase mended.
// - BufferUsage: camelCase plain Int constants and BufferConfig(size, usage: Int), so the project's
//   `usage: Int` stays; GraphiteDraw.kt's PascalCase mended.
// - ImageSubresourceRange(levelCount =); ImageUtil.kt's mipLevelCount mended.
// - ImageBarrier(sourceStageMask, destinationStageMask, sourceAccessMask, destinationAccessMask,
//   subresourceRange) as Frame.kt; ImageUtil.kt's srcStage/dstStage/srcAccess/dstAccess/range mended.
// - QueueSubmission(signals =) as Frame.kt; GraphiteQueue.kt's signalSemaphores mended.
// - submit(queue, submissions, fence = null) top-level as Frame.kt; GraphiteQueue.kt's apiQueue.submit mended.
// - SwapchainImage is a subclass of Image, so both go where an Image is taken.
package net.prismclient.vulkan.api

import net.prismclient.vulkan.api.core.Version
import net.prismclient.vulkan.api.core.VulkanException
import net.prismclient.vulkan.api.device.DeviceFeatureSet
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.device.QueueFamily
import net.prismclient.vulkan.api.internal.vk.checkVulkanResult
import net.prismclient.vulkan.api.types.flags.QueueCapability
import org.lwjgl.system.MemoryStack.stackPush
import org.lwjgl.vulkan.EXTMultiDraw.VK_EXT_MULTI_DRAW_EXTENSION_NAME
import org.lwjgl.vulkan.KHRPushDescriptor.VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VK11.vkGetPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VK11.vkGetPhysicalDeviceProperties2
import org.lwjgl.vulkan.VkApplicationInfo
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkDeviceCreateInfo
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo
import org.lwjgl.vulkan.VkExtensionProperties
import org.lwjgl.vulkan.VkInstance
import org.lwjgl.vulkan.VkInstanceCreateInfo
import org.lwjgl.vulkan.VkPhysicalDevice
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2
import org.lwjgl.vulkan.VkPhysicalDeviceMultiDrawFeaturesEXT
import org.lwjgl.vulkan.VkPhysicalDeviceMultiDrawPropertiesEXT
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2
import org.lwjgl.vulkan.VkPhysicalDevicePushDescriptorPropertiesKHR
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan13Features
import org.lwjgl.vulkan.VkQueueFamilyProperties

object Vulkan {
    fun createInstance(block: InstanceBuilder.() -> Unit): Instance {
        val builder = InstanceBuilder().apply(block)
        val config = InstanceConfig(
            ApplicationInfo(builder.applicationName, builder.applicationVersion, builder.engineName, builder.engineVersion, builder.apiVersion),
            builder.extensions.toList(),
        )
        stackPush().use { stack ->
            val app = VkApplicationInfo.calloc(stack).`sType$Default`()
                .pApplicationName(stack.UTF8(builder.applicationName))
                .applicationVersion(builder.applicationVersion.encoded)
                .pEngineName(stack.UTF8(builder.engineName))
                .engineVersion(builder.engineVersion.encoded)
                .apiVersion(builder.apiVersion.encoded)
            val extensions = stack.mallocPointer(config.extensions.size)
            config.extensions.forEachIndexed { index, name -> extensions.put(index, stack.UTF8(name)) }
            val info = VkInstanceCreateInfo.calloc(stack).`sType$Default`().pApplicationInfo(app).ppEnabledExtensionNames(extensions)
            val handle = stack.mallocPointer(1)
            checkVulkanResult(vkCreateInstance(info, null, handle), "vkCreateInstance")
            return Instance(VkInstance(handle[0], info), config)
        }
    }
}

class InstanceBuilder internal constructor() {
    var applicationName = ""
    var applicationVersion = Version(0, 0, 0)
    var engineName = ""
    var engineVersion = Version(0, 0, 0)
    var apiVersion = Version.v1_3
    internal val extensions = LinkedHashSet<String>()

    fun enableExtension(name: String) {
        extensions += name
    }
}

class ApplicationInfo(
    val applicationName: String,
    val applicationVersion: Version,
    val engineName: String,
    val engineVersion: Version,
    val apiVersion: Version,
)

class InstanceConfig(val applicationInfo: ApplicationInfo, val extensions: List<String>)

class Instance internal constructor(internal val handle: VkInstance, val config: InstanceConfig) {
    fun selectPhysicalDevice(predicate: (PhysicalDevice) -> Boolean): PhysicalDevice = stackPush().use { stack ->
        val count = stack.mallocInt(1)
        checkVulkanResult(vkEnumeratePhysicalDevices(handle, count, null), "vkEnumeratePhysicalDevices")
        val handles = stack.mallocPointer(count[0])
        checkVulkanResult(vkEnumeratePhysicalDevices(handle, count, handles), "vkEnumeratePhysicalDevices")
        List(count[0]) { PhysicalDevice(VkPhysicalDevice(handles[it], handle)) }
    }.firstOrNull(predicate) ?: throw VulkanException("No Vulkan physical device meets the requirements")
}

class PhysicalDeviceProperties(val apiVersion: Version, val maxPushDescriptors: Int?, val maxMultiDrawCount: Int?)

class PhysicalDevice internal constructor(internal val handle: VkPhysicalDevice) {
    private val extensions: Set<String> = stackPush().use { stack ->
        val count = stack.mallocInt(1)
        checkVulkanResult(vkEnumerateDeviceExtensionProperties(handle, null as String?, count, null), "vkEnumerateDeviceExtensionProperties")
        val properties = VkExtensionProperties.malloc(count[0], stack)
        checkVulkanResult(vkEnumerateDeviceExtensionProperties(handle, null as String?, count, properties), "vkEnumerateDeviceExtensionProperties")
        properties.map { it.extensionNameString() }.toSet()
    }

    val queueFamilies: List<QueueFamily> = stackPush().use { stack ->
        val count = stack.mallocInt(1)
        vkGetPhysicalDeviceQueueFamilyProperties(handle, count, null)
        val families = VkQueueFamilyProperties.malloc(count[0], stack)
        vkGetPhysicalDeviceQueueFamilyProperties(handle, count, families)
        families.mapIndexed { index, family -> QueueFamily(index, QueueCapability(family.queueFlags())) }
    }

    val properties: PhysicalDeviceProperties = stackPush().use { stack ->
        val push = VkPhysicalDevicePushDescriptorPropertiesKHR.calloc(stack).`sType$Default`()
        val multiDraw = VkPhysicalDeviceMultiDrawPropertiesEXT.calloc(stack).`sType$Default`()
        val properties = VkPhysicalDeviceProperties2.calloc(stack).`sType$Default`()
        val hasPush = supportsExtension(VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME)
        val hasMultiDraw = supportsExtension(VK_EXT_MULTI_DRAW_EXTENSION_NAME)
        if (hasPush) properties.pNext(push)
        if (hasMultiDraw) properties.pNext(multiDraw)
        vkGetPhysicalDeviceProperties2(handle, properties)
        PhysicalDeviceProperties(
            Version.decode(properties.properties().apiVersion()),
            if (hasPush) push.maxPushDescriptors() else null,
            if (hasMultiDraw) multiDraw.maxMultiDrawCount() else null,
        )
    }

    val features: DeviceFeatureSet = stackPush().use { stack ->
        val v11 = VkPhysicalDeviceVulkan11Features.calloc(stack).`sType$Default`()
        val v12 = VkPhysicalDeviceVulkan12Features.calloc(stack).`sType$Default`()
        val v13 = VkPhysicalDeviceVulkan13Features.calloc(stack).`sType$Default`()
        val multiDraw = VkPhysicalDeviceMultiDrawFeaturesEXT.calloc(stack).`sType$Default`()
        val features = VkPhysicalDeviceFeatures2.calloc(stack).`sType$Default`()
        if (properties.apiVersion >= Version(1, 2, 0)) features.pNext(v11).pNext(v12)
        if (properties.apiVersion >= Version.v1_3) features.pNext(v13)
        if (supportsExtension(VK_EXT_MULTI_DRAW_EXTENSION_NAME)) features.pNext(multiDraw)
        vkGetPhysicalDeviceFeatures2(handle, features)
        DeviceFeatureSet(
            shaderDrawParameters = v11.shaderDrawParameters(),
            descriptorIndexing = v12.descriptorIndexing(),
            descriptorBindingPartiallyBound = v12.descriptorBindingPartiallyBound(),
            descriptorBindingVariableDescriptorCount = v12.descriptorBindingVariableDescriptorCount(),
            descriptorBindingUpdateUnusedWhilePending = v12.descriptorBindingUpdateUnusedWhilePending(),
            runtimeDescriptorArray = v12.runtimeDescriptorArray(),
            timelineSemaphore = v12.timelineSemaphore(),
            synchronization2 = v13.synchronization2(),
            dynamicRendering = v13.dynamicRendering(),
            pushDescriptor = supportsExtension(VK_KHR_PUSH_DESCRIPTOR_EXTENSION_NAME),
            multiDraw = multiDraw.multiDraw(),
        )
    }

    fun supportsExtension(name: String): Boolean = name in extensions

    fun findQueueFamily(capability: QueueCapability): QueueFamily? = queueFamilies.firstOrNull { capability in it.capabilities }

    /** Also enables fillModeNonSolid, logicOp and wideLines where the device has them. */
    fun createLogicalDevice(block: DeviceBuilder.() -> Unit): LogicalDevice {
        val builder = DeviceBuilder().apply(block)
        val wanted = builder.features
        stackPush().use { stack ->
            val queues = VkDeviceQueueCreateInfo.calloc(builder.queues.size, stack)
            builder.queues.entries.forEachIndexed { index, (family, priority) ->
                queues[index].`sType$Default`().queueFamilyIndex(family).pQueuePriorities(stack.floats(priority))
            }
            val extensions = stack.mallocPointer(builder.extensions.size)
            builder.extensions.forEachIndexed { index, name -> extensions.put(index, stack.UTF8(name)) }
            val supported = VkPhysicalDeviceFeatures.calloc(stack)
            vkGetPhysicalDeviceFeatures(handle, supported)
            val features = VkPhysicalDeviceFeatures2.calloc(stack).`sType$Default`()
            features.features()
                .fillModeNonSolid(supported.fillModeNonSolid())
                .logicOp(supported.logicOp())
                .wideLines(supported.wideLines())
            val info = VkDeviceCreateInfo.calloc(stack).`sType$Default`()
                .pQueueCreateInfos(queues)
                .ppEnabledExtensionNames(extensions)
                .pNext(features)
                .pNext(VkPhysicalDeviceVulkan11Features.calloc(stack).`sType$Default`().shaderDrawParameters(wanted.shaderDrawParameters))
                .pNext(
                    VkPhysicalDeviceVulkan12Features.calloc(stack).`sType$Default`()
                        .descriptorIndexing(wanted.descriptorIndexing)
                        .descriptorBindingPartiallyBound(wanted.descriptorBindingPartiallyBound)
                        .descriptorBindingVariableDescriptorCount(wanted.descriptorBindingVariableDescriptorCount)
                        .descriptorBindingUpdateUnusedWhilePending(wanted.descriptorBindingUpdateUnusedWhilePending)
                        .runtimeDescriptorArray(wanted.runtimeDescriptorArray)
                        .timelineSemaphore(wanted.timelineSemaphore),
                )
                .pNext(
                    VkPhysicalDeviceVulkan13Features.calloc(stack).`sType$Default`()
                        .synchronization2(wanted.synchronization2)
                        .dynamicRendering(wanted.dynamicRendering),
                )
            if (wanted.multiDraw) info.pNext(VkPhysicalDeviceMultiDrawFeaturesEXT.calloc(stack).`sType$Default`().multiDraw(true))
            val device = stack.mallocPointer(1)
            checkVulkanResult(vkCreateDevice(handle, info, null, device), "vkCreateDevice")
            return LogicalDevice(VkDevice(device[0], handle, info), this)
        }
    }
}

class DeviceBuilder internal constructor() {
    internal val queues = LinkedHashMap<Int, Float>()
    internal val extensions = LinkedHashSet<String>()
    var features = DeviceFeatureSet()

    fun requestQueues(familyIndex: Int, priority: Float) {
        queues[familyIndex] = priority
    }

    fun enableExtension(name: String) {
        extensions += name
    }
}
