// Stands in for Sodium's VkGraphicsPipelineBuilder: creates a graphics pipeline for dynamic rendering.
package net.caffeinemc.mods.sodium.client.vk.pipeline;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.*;

import static org.lwjgl.vulkan.VK13.*;

public final class VkGraphicsPipelineBuilder {
    private byte[] vertexSpirv, fragmentSpirv;
    private String vertexName, fragmentName;
    private Specialization specialization;
    private int[] colorFormats = new int[0];
    private int depthFormat, stencilFormat;
    private final List<int[]> vertexBindings = new ArrayList<>();
    private final List<int[]> vertexAttributes = new ArrayList<>();
    private int polygonMode, cullMode, frontFace;
    private boolean depthTest, depthWrite;
    private int depthCompareOp;
    private ColorBlendAttachment[] blendAttachments = new ColorBlendAttachment[0];

    public VkGraphicsPipelineBuilder separate(byte[] vertexSpirv, String vertexName, byte[] fragmentSpirv, String fragmentName, Specialization specialization) {
        this.vertexSpirv = vertexSpirv;
        this.vertexName = vertexName;
        this.fragmentSpirv = fragmentSpirv;
        this.fragmentName = fragmentName;
        this.specialization = specialization;
        return this;
    }

    public VkGraphicsPipelineBuilder dynamicRendering(int[] colorFormats, int depthFormat, int stencilFormat) {
        this.colorFormats = colorFormats;
        this.depthFormat = depthFormat;
        this.stencilFormat = stencilFormat;
        return this;
    }

    // Push constants and set layouts are those of the VkPipelineLayout given to VkPipeline.create.
    public VkGraphicsPipelineBuilder pushConstants(PushConstantRange range) {
        return this;
    }

    public VkGraphicsPipelineBuilder setLayouts(long... setLayouts) {
        return this;
    }

    public VkGraphicsPipelineBuilder addVertexBinding(int binding, int stride, int inputRate) {
        this.vertexBindings.add(new int[] { binding, stride, inputRate });
        return this;
    }

    public VkGraphicsPipelineBuilder addVertexAttribute(int location, int binding, int format, int offset) {
        this.vertexAttributes.add(new int[] { location, binding, format, offset });
        return this;
    }

    public VkGraphicsPipelineBuilder rasterization(int polygonMode, int cullMode, int frontFace) {
        this.polygonMode = polygonMode;
        this.cullMode = cullMode;
        this.frontFace = frontFace;
        return this;
    }

    public VkGraphicsPipelineBuilder depthStencil(boolean test, boolean write, int compareOp) {
        this.depthTest = test;
        this.depthWrite = write;
        this.depthCompareOp = compareOp;
        return this;
    }

    public VkGraphicsPipelineBuilder setColorBlendAttachments(ColorBlendAttachment... attachments) {
        this.blendAttachments = attachments;
        return this;
    }

    long build(VkDevice device, long layout) {
        long vertexModule = createModule(device, this.vertexSpirv);
        long fragmentModule = createModule(device, this.fragmentSpirv);
        try (var stack = MemoryStack.stackPush()) {
            VkSpecializationInfo specInfo = null;
            if (this.specialization != null) {
                var entries = VkSpecializationMapEntry.calloc(this.specialization.constantIds().length, stack);
                for (int i = 0; i < entries.capacity(); i++) {
                    entries.get(i).constantID(this.specialization.constantIds()[i]).offset(this.specialization.offsets()[i]).size(this.specialization.sizes()[i]);
                }
                specInfo = VkSpecializationInfo.calloc(stack).pMapEntries(entries).pData(this.specialization.data());
            }

            var stages = VkPipelineShaderStageCreateInfo.calloc(2, stack);
            stages.get(0).sType$Default().stage(VK_SHADER_STAGE_VERTEX_BIT).module(vertexModule).pName(stack.UTF8(this.vertexName)).pSpecializationInfo(specInfo);
            stages.get(1).sType$Default().stage(VK_SHADER_STAGE_FRAGMENT_BIT).module(fragmentModule).pName(stack.UTF8(this.fragmentName)).pSpecializationInfo(specInfo);

            var bindings = VkVertexInputBindingDescription.calloc(this.vertexBindings.size(), stack);
            for (int i = 0; i < this.vertexBindings.size(); i++) {
                int[] b = this.vertexBindings.get(i);
                bindings.get(i).binding(b[0]).stride(b[1]).inputRate(b[2]);
            }
            var attributes = VkVertexInputAttributeDescription.calloc(this.vertexAttributes.size(), stack);
            for (int i = 0; i < this.vertexAttributes.size(); i++) {
                int[] a = this.vertexAttributes.get(i);
                attributes.get(i).location(a[0]).binding(a[1]).format(a[2]).offset(a[3]);
            }

            var blend = VkPipelineColorBlendAttachmentState.calloc(this.blendAttachments.length, stack);
            for (int i = 0; i < this.blendAttachments.length; i++) {
                var a = this.blendAttachments[i];
                blend.get(i).blendEnable(a.enabled())
                    .srcColorBlendFactor(a.srcColor()).dstColorBlendFactor(a.dstColor()).colorBlendOp(VK_BLEND_OP_ADD)
                    .srcAlphaBlendFactor(a.srcAlpha()).dstAlphaBlendFactor(a.dstAlpha()).alphaBlendOp(VK_BLEND_OP_ADD)
                    .colorWriteMask(VK_COLOR_COMPONENT_R_BIT | VK_COLOR_COMPONENT_G_BIT | VK_COLOR_COMPONENT_B_BIT | VK_COLOR_COMPONENT_A_BIT);
            }

            var rendering = VkPipelineRenderingCreateInfo.calloc(stack).sType$Default()
                .colorAttachmentCount(this.colorFormats.length)
                .pColorAttachmentFormats(stack.ints(this.colorFormats))
                .depthAttachmentFormat(this.depthFormat)
                .stencilAttachmentFormat(this.stencilFormat);

            var info = VkGraphicsPipelineCreateInfo.calloc(1, stack);
            info.get(0).sType$Default()
                .pNext(rendering)
                .stageCount(2)
                .pStages(stages)
                .pVertexInputState(VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default()
                    .pVertexBindingDescriptions(bindings).pVertexAttributeDescriptions(attributes))
                .pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).sType$Default()
                    .topology(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST))
                .pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default()
                    .viewportCount(1).scissorCount(1))
                .pRasterizationState(VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default()
                    .polygonMode(this.polygonMode).cullMode(this.cullMode).frontFace(this.frontFace).lineWidth(1.0f))
                .pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default()
                    .rasterizationSamples(VK_SAMPLE_COUNT_1_BIT))
                .pDepthStencilState(VkPipelineDepthStencilStateCreateInfo.calloc(stack).sType$Default()
                    .depthTestEnable(this.depthTest).depthWriteEnable(this.depthWrite).depthCompareOp(this.depthCompareOp))
                .pColorBlendState(VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default()
                    .pAttachments(blend))
                .pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default()
                    .pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR)))
                .layout(layout);

            var pPipeline = stack.mallocLong(1);
            int result = vkCreateGraphicsPipelines(device, VK_NULL_HANDLE, info, null, pPipeline);
            if (result != VK_SUCCESS) {
                throw new RuntimeException("Failed to create graphics pipeline " + result);
            }
            return pPipeline.get(0);
        } finally {
            vkDestroyShaderModule(device, vertexModule, null);
            vkDestroyShaderModule(device, fragmentModule, null);
        }
    }

    private static long createModule(VkDevice device, byte[] spirv) {
        ByteBuffer code = MemoryUtil.memAlloc(spirv.length).put(spirv).flip();
        try (var stack = MemoryStack.stackPush()) {
            var pModule = stack.mallocLong(1);
            int result = vkCreateShaderModule(device, VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(code), null, pModule);
            if (result != VK_SUCCESS) {
                throw new RuntimeException("Failed to create shader module " + result);
            }
            return pModule.get(0);
        } finally {
            MemoryUtil.memFree(code);
        }
    }

    public record Specialization(int[] constantIds, int[] offsets, int[] sizes, ByteBuffer data) {
    }

    public record PushConstantRange(int stageFlags, int offset, int size) {
    }

    public record ColorBlendAttachment(boolean enabled, int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
        public static ColorBlendAttachment alpha() {
            return new ColorBlendAttachment(true, VK_BLEND_FACTOR_SRC_ALPHA, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA, VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        }

        public static ColorBlendAttachment disabled() {
            return new ColorBlendAttachment(false, VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ZERO, VK_BLEND_FACTOR_ONE, VK_BLEND_FACTOR_ZERO);
        }
    }
}
