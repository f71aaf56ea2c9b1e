/*
 * Routes the target's upload, draw and release calls through a VBO created when the constructor
 * returns. Upload derives a vertex count from the buffer size and the format, drawing picks a
 * pipeline from the same format with the current model-view and projection matrices, and closing
 * releases the VBO.
 */
package gg.quavitia.graphite.mixins.render.vertex;

import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Pipelines;
import gg.quavitia.graphite.render.VBO;

import java.nio.ByteBuffer;

import net.minecraft.unmapped.C_26773790;
import net.minecraft.unmapped.C_54305154;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_54305154.class)
public class MixinVertexBuffer {
    @Shadow
    @Final
    private C_26773790 f_18341626;

    @Shadow
    private int f_94975936;

    @Unique
    private VBO vbo;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void constructor(CallbackInfo ci) {
        this.vbo = new VBO();
    }

    @Overwrite
    public void m_25220251() {
    }

    @Overwrite
    public void m_05909485() {
    }

    @Overwrite
    public void m_46516744(ByteBuffer buffer) {
        // Integer division of the bytes left in the buffer by the value from m_87337626; 96
        // remaining bytes over 32 gives 3, and any remainder is dropped.
        int vertex = buffer.remaining() / this.f_18341626.m_87337626();
        this.vbo.upload(buffer, this.f_18341626, vertex);
        this.f_94975936 = vertex;
    }

    @Overwrite
    public void m_74445395(int mode) {
        // The pipeline is looked up from this buffer's own format on every draw, and mode is
        // passed through unchanged.
        this.vbo.drawWithShader(
                RenderSystem.modelView(),
                RenderSystem.projection(),
                Pipelines.getCorePipeline(this.f_18341626),
                mode
        );
    }

    @Overwrite
    public void m_84384479() {
        this.vbo.close();
    }
}
