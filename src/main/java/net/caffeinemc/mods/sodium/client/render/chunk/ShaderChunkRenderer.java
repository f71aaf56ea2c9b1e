/*
 * Compiles and caches Vulkan graphics pipelines for terrain render passes, and binds the block
 * atlas and lightmap textures while chunks are drawn. The constructor builds a descriptor set
 * layout with two combined image samplers and a pipeline layout with push constants, then compiles
 * a pipeline for each default pass. Passes with the same translucency and fragment discard flags
 * share one pipeline. Subclasses call begin to select and bind a pass's pipeline, bindTextures
 * while it is active, and end to reset it. Textures go through push descriptors when the device
 * supports them, and otherwise through descriptor sets cached by texture handles in a lazily
 * created pool.
 */
package net.caffeinemc.mods.sodium.client.render.chunk;

import gg.quavitia.graphite.pipeline.SlangShaderLibrary;
import gg.quavitia.graphite.slang.SlangCompilationResult;
import gg.quavitia.graphite.slang.SlangCompiledEntryPoint;
import gg.quavitia.graphite.slang.SlangCompiler;
import gg.quavitia.graphite.slang.SlangStage;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.shader.ChunkShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.shader.DefaultShaderInterface;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.vk.VulkanModAccess;
import net.caffeinemc.mods.sodium.client.vk.attribute.VkVertexAttributeBinding;
import net.caffeinemc.mods.sodium.client.vk.attribute.VkVertexFormat;
import net.caffeinemc.mods.sodium.client.vk.device.CommandList;
import net.caffeinemc.mods.sodium.client.vk.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkDescriptorSetLayoutBuilder;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkGraphicsPipelineBuilder;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkPipeline;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkPipelineLayout;
import net.caffeinemc.mods.sodium.client.vk.pipeline.VkPipelineLayoutBuilder;
import net.caffeinemc.mods.sodium.client.vk.renderpass.VulkanRenderPass;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public abstract class ShaderChunkRenderer implements ChunkRenderer {
    /**
     * Static, so every renderer instance compiles through the same shader library.
     */
    private static final SlangShaderLibrary SHADER_LIBRARY = new SlangShaderLibrary(new SlangCompiler());
    /**
     * Each set holds two combined image samplers, so the pool reserves twice this many
     * descriptors: 64 sets need 128 samplers.
     */
    private static final int DESCRIPTOR_SETS_PER_POOL = 64;

    /**
     * Several passes can map to the same pipeline object here; this map only routes a pass to its
     * variant.
     */
    private final Map<TerrainRenderPass, VkPipeline<? extends ChunkShaderInterface>> programs = new Object2ObjectOpenHashMap<>();
    /**
     * Holds each distinct pipeline exactly once, keyed by its two flags; delete destroys pipelines
     * through this map.
     */
    private final Map<TerrainPipelineKey, VkPipeline<? extends ChunkShaderInterface>> pipelineVariants = new Object2ObjectOpenHashMap<>();
    /**
     * Used only when push descriptors are unavailable. Entries point into descriptorPool and are
     * cleared when that pool is destroyed.
     */
    private final Map<TextureDescriptorKey, Long> textureDescriptorSets = new Object2ObjectOpenHashMap<>();

    protected final ChunkVertexType vertexType;
    protected final VkVertexFormat vertexFormat;
    protected final RenderDevice device;

    /**
     * Read once here; it decides both the set layout's flags and which path bindTextures takes.
     */
    private final boolean pushDescriptors;
    private final VkPipelineLayout layout;
    private final VkDescriptorSetLayoutBuilder.VkDescriptorSetLayout setLayout;
    /**
     * Stays VK_NULL_HANDLE until the first bindTextures call that needs a real descriptor set.
     */
    private long descriptorPool;

    /**
     * Set by begin and cleared by end; bindTextures reads it, so it must be called between those
     * two.
     */
    protected VkPipeline<? extends ChunkShaderInterface> activeProgram;

    public ShaderChunkRenderer(RenderDevice device, ChunkVertexType vertexType) {
        this.device = device;
        this.vertexType = vertexType;
        this.vertexFormat = vertexType.getVertexFormat();
        this.pushDescriptors = VulkanModAccess.isPushDescriptorsSupported();

        // Binding 0 takes the atlas and binding 1 the lightmap, matching the two writes built by
        // textureWrites. The push descriptor flag is required before sets of this layout can be
        // pushed.
        this.setLayout = VkDescriptorSetLayoutBuilder.create(VulkanModAccess.getDevice())
                .addBinding(0, VK13.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER, 1, VK13.VK_SHADER_STAGE_ALL)
                .addBinding(1, VK13.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER, 1, VK13.VK_SHADER_STAGE_ALL)
                .flags(this.pushDescriptors ? KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR : 0)
                .build();

        // The push constant range here must match the one given to each pipeline in createShader.
        this.layout = VkPipelineLayoutBuilder.create(VulkanModAccess.getDevice())
                .pushConstants(new VkPipelineLayoutBuilder.PushConstantRange(VK13.VK_SHADER_STAGE_ALL, 0, DefaultShaderInterface.PUSH_CONSTANT_SIZE))
                .setLayouts(this.setLayout.handle())
                .build();

        // Precompiles each default pass, so later begin calls for these passes only hit the
        // caches.
        for (TerrainRenderPass pass : DefaultTerrainRenderPasses.ALL) {
            this.compileProgram(pass);
        }
    }

    /**
     * Looks up the pass first, then its flag pair. For example, if two passes are both
     * non-translucent with discard enabled, the first compiles a pipeline and the second finds it
     * under the same key and only adds its own entry in programs.
     */
    protected VkPipeline<? extends ChunkShaderInterface> compileProgram(TerrainRenderPass pass) {
        var program = this.programs.get(pass);

        if (program == null) {
            var vkey = new TerrainPipelineKey(pass.isTranslucent(), pass.supportsFragmentDiscard());

            if ((program = this.pipelineVariants.get(vkey)) == null) {
                this.pipelineVariants.put(vkey, program = this.createShader(pass));
            }

            this.programs.put(pass, program);
        }

        return program;
    }

    /**
     * Compiles the same "terrain" source for every variant; the variants differ only in the
     * specialization constant and the blend state.
     */
    private VkPipeline<? extends ChunkShaderInterface> createShader(TerrainRenderPass pass) {
        var shader = SHADER_LIBRARY.compileGraphics("terrain");
        var vertex = entryPoint(shader, SlangStage.Vertex);
        var fragment = entryPoint(shader, SlangStage.Fragment);

        try (var stack = MemoryStack.stackPush()) {
            // Four bytes on the stack hold one int constant. The buffer is only valid inside this
            // try block, so the pipeline must be created before the block ends.
            long specData = stack.nmalloc(4);
            // Writes 1 when the pass supports discard and 0 otherwise.
            MemoryUtil.memPutInt(specData, pass.supportsFragmentDiscard() ? 1 : 0);
            // Specialization constant 0 toggles fragment discard
            var spec = new VkGraphicsPipelineBuilder.Specialization(
                new int[] { 0 },
                new int[] { 0 },
                new int[] { 4 },
                MemoryUtil.memByteBuffer(specData, 4)
            );
            // The builder sets dynamic rendering against the swap chain color format and the
            // default depth format, with depth test and depth writes on using LESS_OR_EQUAL.
            // Translucent passes get alpha blending; all others have blending disabled.
            return VkPipeline.create(this.layout, builder -> {
                builder
                    .separate(vertex.getSpirv(), vertex.getName(), fragment.getSpirv(), fragment.getName(), spec)
                    .dynamicRendering(new int[] { VulkanModAccess.getSwapChainColorFormat() }, VulkanModAccess.getDefaultDepthFormat(), VK13.VK_FORMAT_UNDEFINED)
                    .pushConstants(new VkGraphicsPipelineBuilder.PushConstantRange(VK13.VK_SHADER_STAGE_ALL, 0, DefaultShaderInterface.PUSH_CONSTANT_SIZE))
                    .setLayouts(this.setLayout.handle())
                    .addVertexBinding(0, this.vertexType.getVertexFormat().getStride(), 0)
                    .rasterization(VK13.VK_POLYGON_MODE_FILL, VK13.VK_CULL_MODE_BACK_BIT, VK13.VK_FRONT_FACE_COUNTER_CLOCKWISE)
                    .depthStencil(true, true, VK13.VK_COMPARE_OP_LESS_OR_EQUAL)
                    .setColorBlendAttachments(pass.isTranslucent() ? VkGraphicsPipelineBuilder.ColorBlendAttachment.alpha() : VkGraphicsPipelineBuilder.ColorBlendAttachment.disabled());

                // Every attribute reads from vertex binding 0. Its offset comes from the
                // attribute's pointer in the vertex format, and the binding's stride comes from
                // the same format.
                for (VkVertexAttributeBinding attrib : this.vertexType.getVertexFormat().getShaderBindings()) {
                    builder.addVertexAttribute(attrib.getIndex(), 0, attrib.getFormat().vkFormat(), attrib.getPointer());
                }

                return builder;
            }, DefaultShaderInterface.class);
        }
    }

    /**
     * Returns the first entry point of the requested stage. It throws when the compiled shader has
     * none, so a missing stage fails during pipeline creation rather than at draw time.
     */
    private static SlangCompiledEntryPoint entryPoint(SlangCompilationResult shader, SlangStage stage) {
        for (SlangCompiledEntryPoint entryPoint : shader.getEntryPoints()) {
            if (entryPoint.getStage() == stage) {
                return entryPoint;
            }
        }
        throw new IllegalStateException("terrain shader is missing " + stage + " entry point");
    }

    /**
     * Needs activeProgram to be set by begin, because both paths bind against that pipeline.
     */
    protected void bindTextures(VulkanRenderPass pass, long atlasView, long atlasSampler, long lightmapView, long lightmapSampler) {
        if (this.pushDescriptors) {
            try (var stack = MemoryStack.stackPush()) {
                // The destination set is left null, since pushed writes go straight into the
                // command stream instead of into an allocated set.
                pass.pushDescriptors(this.activeProgram, textureWrites(stack, VK13.VK_NULL_HANDLE, atlasView, atlasSampler, lightmapView, lightmapSampler));
            }
            return;
        }

        // Without push descriptors, identical handle tuples reuse one cached set rather than
        // allocating a new one on every bind.
        long descriptorSet = this.getTextureDescriptorSet(atlasView, atlasSampler, lightmapView, lightmapSampler);
        pass.bindDescriptorSet(this.activeProgram, descriptorSet);
    }

    /**
     * A change in any of the four handles gives a new key, and so a new set allocated from the
     * pool. Sets are never freed one by one; they are released only when delete destroys the whole
     * pool.
     */
    private long getTextureDescriptorSet(long atlasView, long atlasSampler, long lightmapView, long lightmapSampler) {
        var key = new TextureDescriptorKey(atlasView, atlasSampler, lightmapView, lightmapSampler);
        Long existing = this.textureDescriptorSets.get(key);
        if (existing != null) {
            return existing;
        }

        try (var stack = MemoryStack.stackPush()) {
            long descriptorSet = this.allocateTextureDescriptorSet(stack);
            // Each set is written once, when it is created. Its contents then stay matched to its
            // key, so a cache hit needs no further update.
            VK13.vkUpdateDescriptorSets(VulkanModAccess.getDevice(), textureWrites(stack, descriptorSet, atlasView, atlasSampler, lightmapView, lightmapSampler), null);
            this.textureDescriptorSets.put(key, descriptorSet);
            return descriptorSet;
        }
    }

    private long allocateTextureDescriptorSet(MemoryStack stack) {
        // The pool is created on the first allocation, so renderers that use push descriptors
        // never create one.
        if (this.descriptorPool == VK13.VK_NULL_HANDLE) {
            var poolSizes = VkDescriptorPoolSize.calloc(1, stack);
            poolSizes.get(0).type(VK13.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).descriptorCount(DESCRIPTOR_SETS_PER_POOL * 2);
            var poolInfo = VkDescriptorPoolCreateInfo.calloc(stack)
                .sType$Default()
                .maxSets(DESCRIPTOR_SETS_PER_POOL)
                .pPoolSizes(poolSizes);
            var pDescriptorPool = stack.mallocLong(1);
            int result = VK13.vkCreateDescriptorPool(VulkanModAccess.getDevice(), poolInfo, null, pDescriptorPool);
            if (result != VK13.VK_SUCCESS) {
                throw new RuntimeException("Failed to create chunk descriptor pool " + result);
            }
            this.descriptorPool = pDescriptorPool.get(0);
        }

        // Allocates one set with the shared layout, which has exactly the two bindings that
        // textureWrites fills.
        var allocInfo = VkDescriptorSetAllocateInfo.calloc(stack)
            .sType$Default()
            .descriptorPool(this.descriptorPool)
            .pSetLayouts(stack.longs(this.setLayout.handle()));
        var pDescriptorSet = stack.mallocLong(1);
        int result = VK13.vkAllocateDescriptorSets(VulkanModAccess.getDevice(), allocInfo, pDescriptorSet);
        if (result != VK13.VK_SUCCESS) {
            throw new RuntimeException("Failed to allocate chunk descriptor set " + result);
        }
        return pDescriptorSet.get(0);
    }

    /**
     * The writes and their image infos are allocated on the caller's stack, so they must be used
     * before that stack frame is popped. Both images are expected to be in
     * SHADER_READ_ONLY_OPTIMAL layout.
     */
    private static VkWriteDescriptorSet.Buffer textureWrites(MemoryStack stack, long descriptorSet, long atlasView, long atlasSampler, long lightmapView, long lightmapSampler) {
        var writes = VkWriteDescriptorSet.calloc(2, stack);

        writes.get(0).sType$Default()
            .dstSet(descriptorSet)
            .dstBinding(0)
            .descriptorCount(1)
            .descriptorType(VK13.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
            .dstArrayElement(0)
            .pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
                .imageView(atlasView)
                .imageLayout(VK13.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                .sampler(atlasSampler));

        writes.get(1).sType$Default()
            .dstSet(descriptorSet)
            .dstBinding(1)
            .descriptorCount(1)
            .descriptorType(VK13.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
            .dstArrayElement(0)
            .pImageInfo(VkDescriptorImageInfo.calloc(1, stack)
                .imageView(lightmapView)
                .imageLayout(VK13.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                .sampler(lightmapSampler));

        return writes;
    }

    /**
     * Order matters: the pipeline is resolved first, then bound to the render pass, and only then
     * does its interface set up the pass state.
     */
    protected void begin(VulkanRenderPass renderPass, TerrainRenderPass pass) {
        this.activeProgram = this.compileProgram(pass);
        this.activeProgram.bind(renderPass);
        this.activeProgram.getInterface().setupState(pass);
    }

    /**
     * After this, activeProgram is null, so a bindTextures call here would have no pipeline to
     * bind against.
     */
    protected void end(TerrainRenderPass pass) {
        this.activeProgram.getInterface().resetState();
        this.activeProgram = null;
    }

    @Override
    public void delete(CommandList commandList) {
        // Walks the variant map rather than programs, because programs can hold the same pipeline
        // under several passes.
        this.pipelineVariants.values().forEach(RenderDevice.INSTANCE::destroyObjectWhenSafe);
        if (this.descriptorPool != VK13.VK_NULL_HANDLE) {
            // Destroying the pool frees every set allocated from it, so the cache entries would be
            // stale and are dropped.
            VK13.vkDestroyDescriptorPool(VulkanModAccess.getDevice(), this.descriptorPool, null);
            this.descriptorPool = VK13.VK_NULL_HANDLE;
            this.textureDescriptorSets.clear();
        }
        // The layouts are destroyed after the pipelines and the pool that were built from them.
        VK13.vkDestroyPipelineLayout(VulkanModAccess.getDevice(), this.layout.handle(), null);
        VK13.vkDestroyDescriptorSetLayout(VulkanModAccess.getDevice(), this.setLayout.handle(), null);
    }

    /**
     * Only these two pass properties change the compiled pipeline, so equal pairs share one
     * pipeline.
     */
    private record TerrainPipelineKey(boolean translucent, boolean fragmentDiscard) {
    }

    /**
     * Record equality over all four raw handles decides whether a cached descriptor set can be
     * reused.
     */
    private record TextureDescriptorKey(long atlasView, long atlasSampler, long lightmapView, long lightmapSampler) {
    }
}
