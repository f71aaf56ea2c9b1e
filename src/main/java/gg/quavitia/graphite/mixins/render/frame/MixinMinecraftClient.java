package gg.quavitia.graphite.mixins.render.frame;

import gg.quavitia.graphite.accessibility.Cursor;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.render.Renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraftClient {

    // Initializes the render pipeline before a frame render
    @Inject(
            method = "m_97212553",
            at = @At("HEAD")
    )
    void impl$runGameLoop$preFrame(CallbackInfo ci) {
        Renderer.getInstance().preInitFrame();
    }

    // Resets per frame cursor state
    // Replaces `GlStateManager.clear` with our render pipeline equivalent
    @Redirect(
            method = "m_97212553",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_37925375;m_10221654(I)V"
            )
    )
    void impl$runGameLoop$clear(int mask) {
        // Clear cursor state
        Cursor.beginFrame();
        Renderer.getInstance().beginFrame();
        RenderState.clear(mask);
    }

    // Replaces `Framebuffer.beginWrite` with our render pipeline equivalent
    @Redirect(
            method = "m_97212553",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_06196994;m_33031986(Z)V"
            )
    )
    void impl$runGameLoop$bind(C_06196994 instance, boolean setViewport) {
        Renderer.getInstance().bindMainTargetForWrite();
    }

    // Replaces `Framebuffer.endWrite` with our render pipeline equivalent
    @Redirect(
            method = "m_97212553",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_06196994;m_15841644()V"
            )
    )
    void impl$runGameLoop$unbind(C_06196994 instance) {
        // end cursor state
        Cursor.endFrame();
        Renderer.getInstance().unbindMainTarget();
    }

    // Submits and presents the frame where the game swaps buffers: before `updateDisplay`, which may resize
    @Inject(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;m_06165399()V"))
    void impl$runGameLoop$postFrame(CallbackInfo ci) {
        Renderer.getInstance().endFrame();
    }

    // Removes the call to `Thread.yield` in `runGameLoop`
    @Redirect(
            method = "m_97212553",
            at = @At(value = "INVOKE", target = "Ljava/lang/Thread;yield()V")
    )
    void impl$runGameLoop$Thread$Yield() {
    }

    // Takes the maximum texture size from the render state.
    @Overwrite
    public static int m_48314345() {
        return RenderState.maxSupportedTextureSize();
    }
}
