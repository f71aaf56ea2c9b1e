/*
 * Mixin accessor that exposes the target's ByteBuffer field, so MixinBufferRenderer can pass the
 * raw buffer bytes straight to GraphiteDraw.
 */
package gg.quavitia.graphite.mixins.access;

import java.nio.ByteBuffer;

import net.minecraft.unmapped.C_93396801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_93396801.class)
public interface ABufferBuilder {

    @Accessor("f_70189976")
    ByteBuffer getBuffer();
}
