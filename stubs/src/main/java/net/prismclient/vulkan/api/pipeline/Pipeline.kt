// Stands in for the unavailable net.prismclient.vulkan wrapper library (shaders, layouts, graphics pipelines).
package net.prismclient.vulkan.api.pipeline

import net.prismclient.vulkan.api.command.CommandRecorder
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.device.LogicalDevice
import net.prismclient.vulkan.api.internal.vk.createHandle
import net.prismclient.vulkan.api.types.enum_.Format
import org.lwjgl.system.MemoryUtil.memAlloc
import org.lwjgl.system.MemoryUtil.memFree
import org.lwjgl.vulkan.VK10.*
import org.lwjgl.vulkan.VkDevice
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfo
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo
import org.lwjgl.vulkan.VkPushConstantRange
import org.lwjgl.vulkan.VkShaderModuleCreateInfo
import org.lwjgl.vulkan.VkVertexInputAttributeDescription
import org.lwjgl.vulkan.VkVertexInputBindingDescription
import java.nio.ByteBuffer

enum class ShaderStage(val vk: Int) { Vertex(VK_SHADER_STAGE_VERTEX_BIT), Fragment(VK_SHADER_STAGE_FRAGMENT_BIT) }

@JvmInline
value class ShaderStageFlags(val value: Int) {
    companion object {
        val allGraphics = ShaderStageFlags(VK_SHADER_STAGE_ALL_GRAPHICS)
    }
}

@JvmInline
value class ColorComponentMask(val value: Int) {
    operator fun plus(other: ColorComponentMask) = ColorComponentMask(value or other.value)

    companion object {
        val none = ColorComponentMask(0)
        val red = ColorComponentMask(VK_COLOR_COMPONENT_R_BIT)
        val green = ColorComponentMask(VK_COLOR_COMPONENT_G_BIT)
        val blue = ColorComponentMask(VK_COLOR_COMPONENT_B_BIT)
        val alpha = ColorComponentMask(VK_COLOR_COMPONENT_A_BIT)
    }
}

enum class PrimitiveTopology(val vk: Int) {
    PointList(VK_PRIMITIVE_TOPOLOGY_POINT_LIST),
    LineList(VK_PRIMITIVE_TOPOLOGY_LINE_LIST),
    LineStrip(VK_PRIMITIVE_TOPOLOGY_LINE_STRIP),
    TriangleList(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST),
    TriangleStrip(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_STRIP),
    TriangleFan(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_FAN),
}

enum class PolygonMode(val vk: Int) { Fill(VK_POLYGON_MODE_FILL), Line(VK_POLYGON_MODE_LINE), Point(VK_POLYGON_MODE_POINT) }

enum class CullMode(val vk: Int) {
    None(VK_CULL_MODE_NONE),
    Front(VK_CULL_MODE_FRONT_BIT),
    Back(VK_CULL_MODE_BACK_BIT),
    FrontAndBack(VK_CULL_MODE_FRONT_AND_BACK),
}

enum class FrontFace(val vk: Int) { CounterClockwise(VK_FRONT_FACE_COUNTER_CLOCKWISE) }

enum class CompareOperation(val vk: Int) {
    Never(VK_COMPARE_OP_NEVER),
    Less(VK_COMPARE_OP_LESS),
    Equal(VK_COMPARE_OP_EQUAL),
    LessOrEqual(VK_COMPARE_OP_LESS_OR_EQUAL),
    Greater(VK_COMPARE_OP_GREATER),
    NotEqual(VK_COMPARE_OP_NOT_EQUAL),
    GreaterOrEqual(VK_COMPARE_OP_GREATER_OR_EQUAL),
    Always(VK_COMPARE_OP_ALWAYS),
}

enum class BlendFactor(val vk: Int) {
    Zero(VK_BLEND_FACTOR_ZERO),
    One(VK_BLEND_FACTOR_ONE),
    SourceColor(VK_BLEND_FACTOR_SRC_COLOR),
    OneMinusSourceColor(VK_BLEND_FACTOR_ONE_MINUS_SRC_COLOR),
    DestinationColor(VK_BLEND_FACTOR_DST_COLOR),
    OneMinusDestinationColor(VK_BLEND_FACTOR_ONE_MINUS_DST_COLOR),
    SourceAlpha(VK_BLEND_FACTOR_SRC_ALPHA),
    OneMinusSourceAlpha(VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA),
    DestinationAlpha(VK_BLEND_FACTOR_DST_ALPHA),
    OneMinusDestinationAlpha(VK_BLEND_FACTOR_ONE_MINUS_DST_ALPHA),
    ConstantColor(VK_BLEND_FACTOR_CONSTANT_COLOR),
    OneMinusConstantColor(VK_BLEND_FACTOR_ONE_MINUS_CONSTANT_COLOR),
    ConstantAlpha(VK_BLEND_FACTOR_CONSTANT_ALPHA),
    OneMinusConstantAlpha(VK_BLEND_FACTOR_ONE_MINUS_CONSTANT_ALPHA),
    SourceAlphaSaturate(VK_BLEND_FACTOR_SRC_ALPHA_SATURATE),
}

enum class BlendOperation(val vk: Int) {
    Add(VK_BLEND_OP_ADD),
    Subtract(VK_BLEND_OP_SUBTRACT),
    ReverseSubtract(VK_BLEND_OP_REVERSE_SUBTRACT),
    Minimum(VK_BLEND_OP_MIN),
    Maximum(VK_BLEND_OP_MAX),
}

enum class LogicOperation(val vk: Int) {
    Clear(VK_LOGIC_OP_CLEAR),
    And(VK_LOGIC_OP_AND),
    AndReverse(VK_LOGIC_OP_AND_REVERSE),
    Copy(VK_LOGIC_OP_COPY),
    AndInverted(VK_LOGIC_OP_AND_INVERTED),
    NoOp(VK_LOGIC_OP_NO_OP),
    Xor(VK_LOGIC_OP_XOR),
    Or(VK_LOGIC_OP_OR),
    Nor(VK_LOGIC_OP_NOR),
    Equivalent(VK_LOGIC_OP_EQUIVALENT),
    Invert(VK_LOGIC_OP_INVERT),
    OrReverse(VK_LOGIC_OP_OR_REVERSE),
    CopyInverted(VK_LOGIC_OP_COPY_INVERTED),
    OrInverted(VK_LOGIC_OP_OR_INVERTED),
    Nand(VK_LOGIC_OP_NAND),
    Set(VK_LOGIC_OP_SET),
}

enum class DynamicState(val vk: Int) {
    Viewport(VK_DYNAMIC_STATE_VIEWPORT),
    Scissor(VK_DYNAMIC_STATE_SCISSOR),
    DepthBias(VK_DYNAMIC_STATE_DEPTH_BIAS),
    LineWidth(VK_DYNAMIC_STATE_LINE_WIDTH),
}

data class ShaderModuleInfo(val stage: ShaderStage, val entryPoint: String, val spirv: ByteArray)

class ShaderModule internal constructor(private val device: VkDevice, internal val handle: Long, val stage: ShaderStage, val entryPoint: String) {
    fun close() = vkDestroyShaderModule(device, handle, null)
}

data class PushConstantRange(val stageFlags: ShaderStageFlags, val offset: Int, val size: Int)

data class PipelineLayoutConfig(val descriptorSetLayouts: List<DescriptorSetLayout>, val pushConstantRanges: List<PushConstantRange>)

class PipelineLayout internal constructor(private val device: VkDevice, internal val handle: Long, val config: PipelineLayoutConfig) {
    fun close() = vkDestroyPipelineLayout(device, handle, null)
}

class PipelineCache internal constructor(internal val handle: Long)

/** A [Format.Undefined] depth format means no depth attachment; no stencil attachment. */
data class DynamicRenderingPipelineState(val colorAttachmentFormats: List<Format>, val depthStencilAttachmentFormat: Format)

data class VertexInputBinding(val binding: Int, val stride: Int)

data class VertexInputAttribute(val location: Int, val binding: Int, val format: Format, val offset: Int)

data class VertexInputState(val bindings: List<VertexInputBinding>, val attributes: List<VertexInputAttribute>)

data class RasterizationState(val polygonMode: PolygonMode, val cullMode: CullMode, val frontFace: FrontFace, val depthBiasEnabled: Boolean)

data class DepthStencilState(val depthTestEnabled: Boolean, val depthWriteEnabled: Boolean, val depthCompareOperation: CompareOperation)

data class ColorBlendAttachmentState(
    val blendEnabled: Boolean,
    val sourceColorBlendFactor: BlendFactor,
    val destinationColorBlendFactor: BlendFactor,
    val colorBlendOperation: BlendOperation,
    val sourceAlphaBlendFactor: BlendFactor,
    val destinationAlphaBlendFactor: BlendFactor,
    val alphaBlendOperation: BlendOperation,
    val colorWriteMask: ColorComponentMask,
)

data class ColorBlendState(val attachments: List<ColorBlendAttachmentState>, val logicOperationEnabled: Boolean, val logicOperation: LogicOperation)

/** One sample, one viewport and one scissor. */
data class GraphicsPipelineConfig(
    val shaderModules: List<ShaderModule>,
    val pipelineLayout: PipelineLayout,
    val pipelineRendering: DynamicRenderingPipelineState,
    val pipelineCache: PipelineCache,
    val vertexInputState: VertexInputState,
    val primitiveTopology: PrimitiveTopology,
    val rasterizationState: RasterizationState,
    val depthStencilState: DepthStencilState,
    val colorBlendState: ColorBlendState,
    val dynamicStates: List<DynamicState>,
)

class GraphicsPipeline internal constructor(private val device: VkDevice, internal val handle: Long) {
    fun close() = vkDestroyPipeline(device, handle, null)
}

fun LogicalDevice.createShaderModule(info: ShaderModuleInfo): ShaderModule {
    val code = memAlloc(info.spirv.size).put(info.spirv).flip()
    try {
        return ShaderModule(handle, createHandle("vkCreateShaderModule") { stack, out ->
            vkCreateShaderModule(handle, VkShaderModuleCreateInfo.calloc(stack).`sType$Default`().pCode(code), null, out)
        }, info.stage, info.entryPoint)
    } finally {
        memFree(code)
    }
}

fun LogicalDevice.createPipelineLayout(config: PipelineLayoutConfig): PipelineLayout =
    PipelineLayout(handle, createHandle("vkCreatePipelineLayout") { stack, out ->
        val layouts = stack.mallocLong(config.descriptorSetLayouts.size)
        config.descriptorSetLayouts.forEachIndexed { index, layout -> layouts.put(index, layout.handle) }
        val ranges = VkPushConstantRange.calloc(config.pushConstantRanges.size, stack)
        config.pushConstantRanges.forEachIndexed { index, range ->
            ranges[index].stageFlags(range.stageFlags.value).offset(range.offset).size(range.size)
        }
        val info = VkPipelineLayoutCreateInfo.calloc(stack).`sType$Default`().pSetLayouts(layouts).pPushConstantRanges(ranges)
        vkCreatePipelineLayout(handle, info, null, out)
    }, config)

fun LogicalDevice.createGraphicsPipeline(config: GraphicsPipelineConfig): GraphicsPipeline =
    GraphicsPipeline(handle, createHandle("vkCreateGraphicsPipelines") { stack, out ->
        val stages = VkPipelineShaderStageCreateInfo.calloc(config.shaderModules.size, stack)
        config.shaderModules.forEachIndexed { index, module ->
            stages[index].`sType$Default`().stage(module.stage.vk).module(module.handle).pName(stack.UTF8(module.entryPoint))
        }
        val input = config.vertexInputState
        val bindings = VkVertexInputBindingDescription.calloc(input.bindings.size, stack)
        input.bindings.forEachIndexed { index, binding ->
            bindings[index].binding(binding.binding).stride(binding.stride).inputRate(VK_VERTEX_INPUT_RATE_VERTEX)
        }
        val attributes = VkVertexInputAttributeDescription.calloc(input.attributes.size, stack)
        input.attributes.forEachIndexed { index, attribute ->
            attributes[index].location(attribute.location).binding(attribute.binding).format(attribute.format.vk).offset(attribute.offset)
        }
        val raster = config.rasterizationState
        val depth = config.depthStencilState
        val blend = config.colorBlendState
        val blendAttachments = VkPipelineColorBlendAttachmentState.calloc(blend.attachments.size, stack)
        blend.attachments.forEachIndexed { index, attachment ->
            blendAttachments[index]
                .blendEnable(attachment.blendEnabled)
                .srcColorBlendFactor(attachment.sourceColorBlendFactor.vk)
                .dstColorBlendFactor(attachment.destinationColorBlendFactor.vk)
                .colorBlendOp(attachment.colorBlendOperation.vk)
                .srcAlphaBlendFactor(attachment.sourceAlphaBlendFactor.vk)
                .dstAlphaBlendFactor(attachment.destinationAlphaBlendFactor.vk)
                .alphaBlendOp(attachment.alphaBlendOperation.vk)
                .colorWriteMask(attachment.colorWriteMask.value)
        }
        val rendering = config.pipelineRendering
        val colorFormats = stack.mallocInt(rendering.colorAttachmentFormats.size)
        rendering.colorAttachmentFormats.forEachIndexed { index, format -> colorFormats.put(index, format.vk) }
        val dynamicStates = stack.mallocInt(config.dynamicStates.size)
        config.dynamicStates.forEachIndexed { index, state -> dynamicStates.put(index, state.vk) }

        val info = VkGraphicsPipelineCreateInfo.calloc(1, stack)
        info[0].`sType$Default`()
            .pNext(
                VkPipelineRenderingCreateInfo.calloc(stack).`sType$Default`()
                    .colorAttachmentCount(rendering.colorAttachmentFormats.size)
                    .pColorAttachmentFormats(colorFormats)
                    .depthAttachmentFormat(rendering.depthStencilAttachmentFormat.vk),
            )
            .pStages(stages)
            .pVertexInputState(
                VkPipelineVertexInputStateCreateInfo.calloc(stack).`sType$Default`()
                    .pVertexBindingDescriptions(bindings)
                    .pVertexAttributeDescriptions(attributes),
            )
            .pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).`sType$Default`().topology(config.primitiveTopology.vk))
            .pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).`sType$Default`().viewportCount(1).scissorCount(1))
            .pRasterizationState(
                VkPipelineRasterizationStateCreateInfo.calloc(stack).`sType$Default`()
                    .polygonMode(raster.polygonMode.vk)
                    .cullMode(raster.cullMode.vk)
                    .frontFace(raster.frontFace.vk)
                    .depthBiasEnable(raster.depthBiasEnabled)
                    .lineWidth(1f),
            )
            .pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).`sType$Default`().rasterizationSamples(VK_SAMPLE_COUNT_1_BIT))
            .pDepthStencilState(
                VkPipelineDepthStencilStateCreateInfo.calloc(stack).`sType$Default`()
                    .depthTestEnable(depth.depthTestEnabled)
                    .depthWriteEnable(depth.depthWriteEnabled)
                    .depthCompareOp(depth.depthCompareOperation.vk)
                    .maxDepthBounds(1f),
            )
            .pColorBlendState(
                VkPipelineColorBlendStateCreateInfo.calloc(stack).`sType$Default`()
                    .logicOpEnable(blend.logicOperationEnabled)
                    .logicOp(blend.logicOperation.vk)
                    .pAttachments(blendAttachments),
            )
            .pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).`sType$Default`().pDynamicStates(dynamicStates))
            .layout(config.pipelineLayout.handle)
        vkCreateGraphicsPipelines(handle, config.pipelineCache.handle, info, null, out)
    })

fun CommandRecorder.bindGraphicsPipeline(pipeline: GraphicsPipeline) =
    vkCmdBindPipeline(commandBuffer.handle, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.handle)

fun CommandRecorder.pushConstants(layout: PipelineLayout, stageFlags: ShaderStageFlags, offset: Int, data: ByteBuffer) =
    vkCmdPushConstants(commandBuffer.handle, layout.handle, stageFlags.value, offset, data)
