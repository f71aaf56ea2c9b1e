/*
 * Mixin accessor that exposes two private static fields of the targeted state class: an array of
 * nested per-texture objects and one nested fog object.
 */
package gg.quavitia.graphite.mixins.access;

import net.minecraft.unmapped.C_37925375;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_37925375.class)
public interface AGlStateManager {

    /**
     * Static accessors need a body to compile; Mixin replaces it, so the AssertionError is only
     * thrown if this accessor was never applied.
     */
    @Accessor("f_60991698")
    static C_37925375.C_69964789[] getTextures() { throw new AssertionError(); }

    @Accessor("f_18095638")
    static C_37925375.C_71206103 getFog() { throw new AssertionError(); }
}
