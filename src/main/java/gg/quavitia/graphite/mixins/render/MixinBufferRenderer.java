/*
 * Replaces the target's buffer-draw method. Non-empty buffers are handed to GraphiteDraw while
 * Renderer is recording. The vanilla body never runs. The buffer's raw bytes come from the
 * ABufferBuilder accessor, and the pipeline key is chosen from one buffer property and the
 * depth-test flag in RenderState.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.GraphiteDraw;
import gg.quavitia.graphite.mixins.access.ABufferBuilder;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Pipelines;
import gg.quavitia.graphite.render.Renderer;

import net.minecraft.unmapped.C_17281583;
import net.minecraft.unmapped.C_93396801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_17281583.class)
public class MixinBufferRenderer {

    @Overwrite
    public void m_56354013(C_93396801 bufferBuilder) {
        // A count of zero skips everything, so empty buffers cause no flush and no draw.
        if (bufferBuilder.m_34710145() > 0) {

            // Because the method is overwritten, returning here means the buffer is not drawn at
            // all while not recording.
            if (!Renderer.isRecording()) return;

            RenderSystem.flushMatrices();

            // Without depth testing the draw goes through the GUI pipeline
            boolean guiPass = !RenderState.depthTest;
            // m_94117291 is used twice: it is passed to the draw and also helps select the
            // pipeline key, so the two always agree for the same buffer.
            GraphiteDraw.draw(((ABufferBuilder) bufferBuilder).getBuffer(),
                    bufferBuilder.m_06051074(),
                    bufferBuilder.m_94117291(),
                    bufferBuilder.m_34710145(),
                    Pipelines.getCorePipelineKey(bufferBuilder.m_94117291(), guiPass));

        }

    }
}
