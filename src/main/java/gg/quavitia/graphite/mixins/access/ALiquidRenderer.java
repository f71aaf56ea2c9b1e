/*
 * Mixin accessor that exposes the two sprite arrays held by the targeted renderer, one read by
 * getWaterSprites and one by getLavaSprites.
 */
package gg.quavitia.graphite.mixins.access;

import net.minecraft.unmapped.C_72211503;
import net.minecraft.unmapped.C_74688326;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_72211503.class)
public interface ALiquidRenderer {

    @Accessor("f_39719092")
    C_74688326[] getWaterSprites();

    @Accessor("f_11747844")
    C_74688326[] getLavaSprites();
}
