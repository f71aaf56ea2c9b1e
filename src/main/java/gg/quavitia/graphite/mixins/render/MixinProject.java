/*
 * Sends the perspective matrix built by gluPerspective to C_37925375.m_95707439 in place of
 * GL11.glMultMatrixf.
 */
package gg.quavitia.graphite.mixins.render;

import java.nio.FloatBuffer;

import net.minecraft.unmapped.C_37925375;

import org.lwjgl.util.glu.Project;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Project.class)
public class MixinProject
{
    @Redirect(
            method = "gluPerspective",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GL11;glMultMatrixf(Ljava/nio/FloatBuffer;)V"
            )
    )
    private static void impl$gluPerspective(FloatBuffer m) {
        // Receives the same FloatBuffer that gluPerspective filled and would have passed to
        // glMultMatrixf.
        C_37925375.m_95707439(m);
    }
}
