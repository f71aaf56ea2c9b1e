/*
 * Keeps an int array copy of the target's Integer list f_35947310 so getOffset can read an entry
 * by index without unboxing. The copy is rebuilt at the return of both constructors, m_14371577
 * and m_47489906, so reads see the list as it stood after the latest of those calls.
 */
package gg.quavitia.graphite.mixins.render.vertex;

import gg.quavitia.graphite.compatibility.IVertexFormat;

import java.util.List;

import net.minecraft.unmapped.C_26773790;
import net.minecraft.unmapped.C_28271920;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_26773790.class)
public class MixinIVertexFormat implements IVertexFormat {
    @Shadow
    @Final
    private List<C_28271920> f_77733067;

    @Shadow
    @Final
    private List<Integer> f_35947310;

    @Unique
    private int[] offsetsArray;

    @Inject(method = "<init>()V", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        rebuildCache();
    }

    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_26773790;)V", at = @At("RETURN"))
    private void onCopyInit(C_26773790 original, CallbackInfo ci) {
        rebuildCache();
    }

    @Inject(method = "m_14371577", at = @At("RETURN"))
    private void onClear(CallbackInfo ci) {
        rebuildCache();
    }

    @Inject(method = "m_47489906", at = @At("RETURN"))
    private void onAddElement(C_28271920 element, CallbackInfoReturnable<C_26773790> cir) {
        rebuildCache();
    }

    @Unique
    private void rebuildCache() {
        // Unboxes every entry into a new array whose length equals the list size; a list of 0, 12,
        // 16 gives {0, 12, 16}.
        offsetsArray = f_35947310.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public int getOffset(final int index) {
        // Index must be from zero to the array length minus one, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        return offsetsArray[index];
    }
}
