/*
 * Holds a built graphics pipeline with its layouts, shader modules and binding metadata, and
 * releases the owned Vulkan objects when closed.
 */
package gg.quavitia.graphite.pipeline

import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.pipeline.GraphicsPipeline
import net.prismclient.vulkan.api.pipeline.PipelineLayout
import net.prismclient.vulkan.api.pipeline.ShaderModule

class RuntimeGraphicsPipeline(
    val key: GraphicsStateKey,
    val pipeline: GraphicsPipeline,
    val layout: PipelineLayout,
    val setLayouts: List<DescriptorSetLayout>,
    val descriptorSetNumbers: List<Int>,
    val descriptorBindings: List<RuntimeDescriptorBinding>,
    val samplerBindings: List<RuntimeSamplerBinding>,
    private val shaderModules: List<ShaderModule>,
) : AutoCloseable {
    /**
     * Closes the pipeline first, then the shader modules, the pipeline layout and the set layouts;
     * the key and binding lists need no closing.
     */
    override fun close() {
        pipeline.close()
        shaderModules.forEach { it.close() }
        layout.close()
        setLayouts.forEach { it.close() }
    }
}
