/*
 * Builds a Vulkan graphics pipeline at runtime from a GraphicsStateKey and a vertex format. create
 * compiles the key's shader through the SlangShaderLibrary and turns each entry point into a
 * shader module. It merges reflected and library-parsed descriptor bindings into per-set layouts
 * and a single push-constant range. It then decodes the key's packed integer fields
 * (assembly/raster, depth, blend, color mask, logic op) through the private helpers into
 * fixed-function state. Everything it creates is returned together as a RuntimeGraphicsPipeline,
 * and the shader library is the only state the factory holds between calls.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.slang.SlangStage
import gg.quavitia.graphite.slang.reflection.SlangParameterCategory
import gg.quavitia.graphite.slang.reflection.SlangParameterReflection

import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutBinding
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutConfig
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.pipeline.BlendFactor
import net.prismclient.vulkan.api.pipeline.BlendOperation
import net.prismclient.vulkan.api.pipeline.ColorBlendAttachmentState
import net.prismclient.vulkan.api.pipeline.ColorBlendState
import net.prismclient.vulkan.api.pipeline.ColorComponentMask
import net.prismclient.vulkan.api.pipeline.CompareOperation
import net.prismclient.vulkan.api.pipeline.CullMode
import net.prismclient.vulkan.api.pipeline.DepthStencilState
import net.prismclient.vulkan.api.pipeline.DynamicRenderingPipelineState
import net.prismclient.vulkan.api.pipeline.DynamicState
import net.prismclient.vulkan.api.pipeline.FrontFace
import net.prismclient.vulkan.api.pipeline.GraphicsPipelineConfig
import net.prismclient.vulkan.api.pipeline.LogicOperation
import net.prismclient.vulkan.api.pipeline.PipelineLayoutConfig
import net.prismclient.vulkan.api.pipeline.PolygonMode
import net.prismclient.vulkan.api.pipeline.PrimitiveTopology
import net.prismclient.vulkan.api.pipeline.PushConstantRange
import net.prismclient.vulkan.api.pipeline.RasterizationState
import net.prismclient.vulkan.api.pipeline.ShaderModuleInfo
import net.prismclient.vulkan.api.pipeline.ShaderStage
import net.prismclient.vulkan.api.pipeline.ShaderStageFlags
import net.prismclient.vulkan.api.pipeline.createGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createPipelineLayout
import net.prismclient.vulkan.api.pipeline.createShaderModule

/**
 * The injected shader library is used for three lookups per create call: the compiled graphics
 * program, the push-constant size and the parsed descriptor bindings.
 */
class RuntimeGraphicsPipelineFactory(
    private val shaderLibrary: SlangShaderLibrary = SlangShaderLibrary(),
) {
    /**
     * The key supplies both the shader key and the packed render state, and vertexFormat is only
     * consumed by VertexFormatMapper for the vertex input state. Shader modules and layouts are
     * created on GraphiteVK.device and handed to the returned object.
     */
    fun create(
        key: GraphicsStateKey,
        vertexFormat: C_26773790,
    ): RuntimeGraphicsPipeline {
        val result = shaderLibrary.compileGraphics(key.shaderKey)
        val compiledPushConstantSize = shaderLibrary.pushConstantSize(key.shaderKey)
        // Only vertex and fragment entry points are accepted, and any other stage aborts creation
        // with IllegalStateException before a pipeline layout exists.
        val shaderModules = result.entryPoints.map { entryPoint ->
            GraphiteVK.device.createShaderModule(
                ShaderModuleInfo(
                    stage = when (entryPoint.stage) {
                        SlangStage.Vertex -> ShaderStage.Vertex
                        SlangStage.Fragment -> ShaderStage.Fragment
                        else -> throw IllegalStateException("Graphics pipeline ${key.shaderKey} cannot use ${entryPoint.stage}.")
                    },
                    entryPoint = entryPoint.name,
                    spirv = entryPoint.spirv,
                ),
            )
        }
        // Reflected bindings are listed first, so when reflection and the library both declare the
        // same (set, binding) pair, the reflected entry is the one kept.
        val descriptorBindings = descriptorBindings(descriptorBindings(result.reflection.parameters), shaderLibrary.descriptorBindings(key.shaderKey))
        val setIndexes = descriptorBindings.map(RuntimeDescriptorBinding::set).distinct().sorted()
        // Maps each used set number to its position in the sorted list, so sparse sets become
        // dense indexes; sets 0 and 2 give 0→0 and 2→1. These positions line up with setLayouts,
        // because descriptorSetLayouts also orders its groups by ascending set number.
        val setIndexByNumber = setIndexes.withIndex().associate { (index, number) -> number to index }
        // Only combined image samplers get a texture unit. The requireNotNull cannot fail, since
        // every binding's set was used to build setIndexByNumber.
        val samplerBindings = descriptorBindings
            .filter { it.descriptorType == DescriptorType.CombinedImageSampler }
            .map { binding ->
                RuntimeSamplerBinding(
                    set = binding.set,
                    binding = binding.binding,
                    textureUnit = textureUnit(binding),
                    descriptorSetIndex = requireNotNull(setIndexByNumber[binding.set]),
                )
            }
        // One layout per distinct set number, in ascending set order, matching setIndexes.
        val descriptorSetLayouts = descriptorSetLayouts(descriptorBindings)
        val pipelineLayout = GraphiteVK.device.createPipelineLayout(
            PipelineLayoutConfig(
                descriptorSetLayouts = descriptorSetLayouts,
                pushConstantRanges = pushConstantRanges(result.reflection.parameters, compiledPushConstantSize),
            ),
        )
        // Viewport, scissor, depth bias and line width are dynamic, so they must be set when
        // commands are recorded. Depth bias is enabled here, but its values come only from that
        // dynamic state.
        val pipeline = GraphiteVK.device.createGraphicsPipeline(
            GraphicsPipelineConfig(
                shaderModules = shaderModules,
                pipelineLayout = pipelineLayout,
                pipelineRendering = DynamicRenderingPipelineState(
                    colorAttachmentFormats = listOf(key.colorFormat),
                    depthStencilAttachmentFormat = key.depthFormat,
                ),
                pipelineCache = GraphiteVK.pipelineCache,
                vertexInputState = VertexFormatMapper.toVertexInputState(vertexFormat),
                primitiveTopology = topology(key),
                rasterizationState = RasterizationState(
                    polygonMode = polygonMode(key),
                    cullMode = cullMode(key),
                    frontFace = FrontFace.CounterClockwise,
                    depthBiasEnabled = true,
                ),
                depthStencilState = DepthStencilState(
                    depthTestEnabled = depthTestEnabled(key),
                    depthWriteEnabled = depthWriteEnabled(key),
                    depthCompareOperation = depthCompareOperation(key),
                ),
                colorBlendState = ColorBlendState(
                    attachments = listOf(
                        ColorBlendAttachmentState(
                            blendEnabled = blendEnabled(key),
                            sourceColorBlendFactor = sourceColorBlendFactor(key),
                            destinationColorBlendFactor = destinationColorBlendFactor(key),
                            colorBlendOperation = blendOperation(key),
                            sourceAlphaBlendFactor = sourceAlphaBlendFactor(key),
                            destinationAlphaBlendFactor = destinationAlphaBlendFactor(key),
                            alphaBlendOperation = blendOperation(key),
                            colorWriteMask = colorComponentMask(key),
                        ),
                    ),
                    logicOperationEnabled = logicOpEnabled(key),
                    logicOperation = logicOperation(key),
                ),
                dynamicStates = listOf(
                    DynamicState.Viewport,
                    DynamicState.Scissor,
                    DynamicState.DepthBias,
                    DynamicState.LineWidth,
                ),
            ),
        )
        // descriptorSetNumbers holds the original set numbers, while each sampler's
        // descriptorSetIndex is the dense position within setLayouts.
        return RuntimeGraphicsPipeline(
            key = key,
            pipeline = pipeline,
            layout = pipelineLayout,
            setLayouts = descriptorSetLayouts,
            descriptorSetNumbers = setIndexes,
            descriptorBindings = descriptorBindings,
            samplerBindings = samplerBindings,
            shaderModules = shaderModules,
        )
    }

    // Falls back to guessing the unit from the sampler name when the texture is unknown.
    private fun textureUnit(binding: RuntimeDescriptorBinding): Int = try {
        // Any exception from the lookup, not only a missing name, sends control to the name-based
        // guess.
        Textures.getTextureIdx(binding.name)
    } catch (_: Exception) {
        // "light" is tested before "overlay", so a name containing both gets unit 2. Otherwise the
        // binding index is clamped into 0..11, so binding 15 gives unit 11.
        when {
            binding.name.contains("light", ignoreCase = true) -> 2
            binding.name.contains("overlay", ignoreCase = true) -> 1
            else -> binding.binding.coerceIn(0, 11)
        }
    }

    /**
     * Bindings in each set are sorted by binding index, and every binding is visible to all
     * graphics stages whatever stage actually uses it.
     */
    private fun descriptorSetLayouts(bindings: List<RuntimeDescriptorBinding>): List<DescriptorSetLayout> =
        bindings.groupBy(RuntimeDescriptorBinding::set).toSortedMap().map { (_, setBindings) ->
            GraphiteVK.device.createDescriptorSetLayout(
                DescriptorSetLayoutConfig(
                    bindings = setBindings.sortedBy(RuntimeDescriptorBinding::binding).map { binding ->
                        DescriptorSetLayoutBinding(
                            binding = binding.binding,
                            descriptorType = binding.descriptorType,
                            shaderStageFlags = ShaderStageFlags.allGraphics,
                        )
                    },
                ),
            )
        }

    /**
     * Concatenates the two sources, keeps the first binding for each (set, binding) pair, and
     * sorts by set and then binding.
     */
    private fun descriptorBindings(
        reflected: List<RuntimeDescriptorBinding>,
        parsed: List<RuntimeDescriptorBinding>,
    ): List<RuntimeDescriptorBinding> = (reflected + parsed).distinctBy { it.set to it.binding }.sortedWith(compareBy(RuntimeDescriptorBinding::set, RuntimeDescriptorBinding::binding))

    /**
     * Parameters without a binding index and push-constant parameters are skipped, and a missing
     * binding space is treated as set 0.
     */
    private fun descriptorBindings(parameters: List<SlangParameterReflection>): List<RuntimeDescriptorBinding> =
        parameters
            .filter { it.bindingIndex != null && it.category != SlangParameterCategory.PushConstant }
            .map { parameter ->
                RuntimeDescriptorBinding(
                    set = parameter.bindingSpace ?: 0,
                    binding = requireNotNull(parameter.bindingIndex),
                    name = parameter.name,
                    descriptorType = descriptorType(parameter),
                )
            }
            .sortedWith(compareBy(RuntimeDescriptorBinding::set, RuntimeDescriptorBinding::binding))

    /**
     * Produces exactly one range at offset 0 for all graphics stages. Its size is the larger of
     * the biggest reflected push-constant size and sourceSize, with 128 used when both are absent
     * or zero. For example, a reflected 64 and a source size of 80 give 80.
     */
    private fun pushConstantRanges(parameters: List<SlangParameterReflection>, sourceSize: Int?): List<PushConstantRange> =
        listOf(
            PushConstantRange(
                stageFlags = ShaderStageFlags.allGraphics,
                offset = 0,
                size = maxOf(parameters.filter { it.category == SlangParameterCategory.PushConstant }.mapNotNull { it.size?.toInt() }.maxOrNull() ?: 0, sourceSize ?: 0).takeIf { it > 0 } ?: 128,
            ),
        )

    /**
     * Only uniform and descriptor-table categories are mapped, and every descriptor table is
     * assumed to be a combined image sampler. Any other category throws.
     */
    private fun descriptorType(parameter: SlangParameterReflection): DescriptorType = when (parameter.category) {
        SlangParameterCategory.Uniform -> DescriptorType.UniformBuffer
        SlangParameterCategory.DescriptorTable -> DescriptorType.CombinedImageSampler
        else -> throw IllegalStateException("Unsupported descriptor reflection for ${parameter.name}: ${parameter.category}")
    }

    /**
     * The low 16 bits of assemblyRasterState select the topology, and codes above 5 fall back to
     * TriangleList. For 0x02010003 this reads 3, giving TriangleList.
     */
    private fun topology(key: GraphicsStateKey): PrimitiveTopology = when (key.assemblyRasterState and 0xffff) {
        0 -> PrimitiveTopology.PointList
        1 -> PrimitiveTopology.LineList
        2 -> PrimitiveTopology.LineStrip
        3 -> PrimitiveTopology.TriangleList
        4 -> PrimitiveTopology.TriangleStrip
        5 -> PrimitiveTopology.TriangleFan
        else -> PrimitiveTopology.TriangleList
    }

    /**
     * Bits 16–23 select the polygon mode, so 0x02010003 gives 1, which is Line. Any code other
     * than 1 or 2 means Fill.
     */
    private fun polygonMode(key: GraphicsStateKey): PolygonMode = when ((key.assemblyRasterState ushr 16) and 0xff) {
        1 -> PolygonMode.Line
        2 -> PolygonMode.Point
        else -> PolygonMode.Fill
    }

    /**
     * The whole top byte (bits 24–31) selects culling, so 0x02010003 gives 2, which is Back. Codes
     * outside 1..3 disable culling.
     */
    private fun cullMode(key: GraphicsStateKey): CullMode = when (key.assemblyRasterState ushr 24) {
        1 -> CullMode.Front
        2 -> CullMode.Back
        3 -> CullMode.FrontAndBack
        else -> CullMode.None
    }

    /**
     * Bit 0 of depthState enables the depth test and bit 1 enables depth writes.
     */
    private fun depthTestEnabled(key: GraphicsStateKey): Boolean = key.depthState and 0x1 != 0

    private fun depthWriteEnabled(key: GraphicsStateKey): Boolean = key.depthState and 0x2 != 0

    /**
     * Everything from bit 8 upward is the compare code, so depthState 0x0303 means test on, write
     * on and LessOrEqual. Codes above 7 fall back to LessOrEqual.
     */
    private fun depthCompareOperation(key: GraphicsStateKey): CompareOperation = when (key.depthState ushr 8) {
        0 -> CompareOperation.Never
        1 -> CompareOperation.Less
        2 -> CompareOperation.Equal
        3 -> CompareOperation.LessOrEqual
        4 -> CompareOperation.Greater
        5 -> CompareOperation.NotEqual
        6 -> CompareOperation.GreaterOrEqual
        7 -> CompareOperation.Always
        else -> CompareOperation.LessOrEqual
    }

    /**
     * Bit 24 of blendState turns blending on independently of the factor fields below it.
     */
    private fun blendEnabled(key: GraphicsStateKey): Boolean = key.blendState and 0x0100_0000 != 0

    /**
     * blendState packs four 5-bit factor codes at bits 0, 5, 10 and 15. For example, 0x010000E6
     * gives source color 6 (SourceAlpha) and destination color 7 (OneMinusSourceAlpha), with both
     * alpha factors at 0 (Zero) and blending enabled.
     */
    private fun sourceColorBlendFactor(key: GraphicsStateKey): BlendFactor = blendFactor(key.blendState and 0x1f)

    private fun destinationColorBlendFactor(key: GraphicsStateKey): BlendFactor = blendFactor((key.blendState ushr 5) and 0x1f)

    private fun sourceAlphaBlendFactor(key: GraphicsStateKey): BlendFactor = blendFactor((key.blendState ushr 10) and 0x1f)

    private fun destinationAlphaBlendFactor(key: GraphicsStateKey): BlendFactor = blendFactor((key.blendState ushr 15) and 0x1f)

    /**
     * The 4-bit code at bits 20–23 is used for both the color and the alpha operation, so the two
     * cannot differ. Codes 0 and 5–15 give Add.
     */
    private fun blendOperation(key: GraphicsStateKey): BlendOperation = when ((key.blendState ushr 20) and 0xf) {
        1 -> BlendOperation.Subtract
        2 -> BlendOperation.ReverseSubtract
        3 -> BlendOperation.Minimum
        4 -> BlendOperation.Maximum
        else -> BlendOperation.Add
    }

    /**
     * Codes 15–31 fit in the 5-bit field but have no mapping, so they fall back to One.
     */
    private fun blendFactor(value: Int): BlendFactor = when (value) {
        0 -> BlendFactor.Zero
        1 -> BlendFactor.One
        2 -> BlendFactor.SourceColor
        3 -> BlendFactor.OneMinusSourceColor
        4 -> BlendFactor.DestinationColor
        5 -> BlendFactor.OneMinusDestinationColor
        6 -> BlendFactor.SourceAlpha
        7 -> BlendFactor.OneMinusSourceAlpha
        8 -> BlendFactor.DestinationAlpha
        9 -> BlendFactor.OneMinusDestinationAlpha
        10 -> BlendFactor.ConstantColor
        11 -> BlendFactor.OneMinusConstantColor
        12 -> BlendFactor.ConstantAlpha
        13 -> BlendFactor.OneMinusConstantAlpha
        14 -> BlendFactor.SourceAlphaSaturate
        else -> BlendFactor.One
    }

    /**
     * Bits 0–3 of colorMask enable red, green, blue and alpha in that order. A value of 0xF writes
     * all four channels, and 0 writes none.
     */
    private fun colorComponentMask(key: GraphicsStateKey): ColorComponentMask {
        var mask = ColorComponentMask.none
        if (key.colorMask and 0x1 != 0) mask += ColorComponentMask.red
        if (key.colorMask and 0x2 != 0) mask += ColorComponentMask.green
        if (key.colorMask and 0x4 != 0) mask += ColorComponentMask.blue
        if (key.colorMask and 0x8 != 0) mask += ColorComponentMask.alpha
        return mask
    }

    /**
     * Bit 0 of logicOpState enables the logic operation, and the code taken from bit 8 upward only
     * matters when that bit is set.
     */
    private fun logicOpEnabled(key: GraphicsStateKey): Boolean = key.logicOpState and 0x1 != 0

    /**
     * All bits from 8 upward form the code, so any bit above bit 11 pushes the value past 15, and
     * the operation falls back to Copy.
     */
    private fun logicOperation(key: GraphicsStateKey): LogicOperation = when (key.logicOpState ushr 8) {
        0 -> LogicOperation.Clear
        1 -> LogicOperation.And
        2 -> LogicOperation.AndReverse
        3 -> LogicOperation.Copy
        4 -> LogicOperation.AndInverted
        5 -> LogicOperation.NoOp
        6 -> LogicOperation.Xor
        7 -> LogicOperation.Or
        8 -> LogicOperation.Nor
        9 -> LogicOperation.Equivalent
        10 -> LogicOperation.Invert
        11 -> LogicOperation.OrReverse
        12 -> LogicOperation.CopyInverted
        13 -> LogicOperation.OrInverted
        14 -> LogicOperation.Nand
        15 -> LogicOperation.Set
        else -> LogicOperation.Copy
    }
}
