/*
 * Replaces display-list use in model parts with direct drawing. The compile step only reserves one
 * list id and sets the compiled flag. The redirects in m_71968273 and m_33949595 then replace the
 * call to C_37925375.m_52628043 with a loop that writes every cuboid in f_14203554 into the shared
 * buffer builder on each render.
 */
package gg.quavitia.graphite.mixins.render;

import java.util.List;

import net.minecraft.unmapped.C_02041937;
import net.minecraft.unmapped.C_67186370;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_94760802;
import net.minecraft.unmapped.C_96603444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(C_94760802.class)
public class MixinModelPart {
    @Shadow
    public List<C_67186370> f_14203554;

    @Shadow
    private int f_89354052;

    @Shadow
    private boolean f_31795364;

    /**
     * @reason Reserves a list id and marks the part compiled without recording geometry;
     *   the cuboids are drawn directly by the redirects below.
     */
    @Overwrite
    private void m_29024027(float scale) {
        this.f_89354052 = C_02041937.m_20884853(1);
        this.f_31795364 = true;
    }

    @Redirect(
            method = "m_71968273",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V"
            )
    )
    void impl$render(int list, float scale) {
        // The list id passed in is ignored. Geometry goes into the buffer builder taken from
        // C_96603444.m_23865043().m_74061400() on every call.
        C_93396801 bufferBuilder = C_96603444.m_23865043().m_74061400();

        // Each cuboid is drawn in list order at the given scale. An empty list draws nothing.
        int cuboidsCount = f_14203554.size();
        for (int i = 0; i < cuboidsCount; ++i) {
            C_67186370 cuboid = f_14203554.get(i);
            cuboid.m_03447835(bufferBuilder, scale);
        }
    }

    @Redirect(
            method = "m_33949595",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_37925375;m_52628043(I)V"
            )
    )
    void impl$renderForceTransform(int list, float scale) {
        // Works the same way as impl$render, but for the m_33949595 path.
        C_93396801 bufferBuilder = C_96603444.m_23865043().m_74061400();

        int cuboidsCount = f_14203554.size();
        for (int i = 0; i < cuboidsCount; ++i) {
            C_67186370 cuboid = f_14203554.get(i);
            cuboid.m_03447835(bufferBuilder, scale);
        }
    }
}
