package gg.quavitia.graphite.mixins.render;

import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_95462098;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(C_95462098.class)
public class MixinTitleScreen extends C_85740840 {
    /** @reason Skips the gradient fill on the title screen. */
    @Redirect(
            method = "m_93956703",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_95462098;m_58083806(IIIIII)V")
    )
    void impl$fillGradient(C_95462098 instance, int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    /**
     * @reason Replaces the background rendering with the plain screen background.
     */
    @Overwrite
    private void m_31936294(int mouseX, int mouseY, float tickDelta) {
        m_35226578(0);
    }
}
