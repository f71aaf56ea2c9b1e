/*
 * Mixin accessor that exposes a private field of the targeted class, typed as the fluid-rendering
 * class that ALiquidRenderer also targets.
 */
package gg.quavitia.graphite.mixins.access;

import net.minecraft.unmapped.C_57103744;
import net.minecraft.unmapped.C_72211503;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_57103744.class)
public interface ABlockRenderDispatcher {

    @Accessor("f_98580822")
    C_72211503 getFluidRenderer();
}
