/*
 * After the target's render method finishes, checks whether the pointer is over the widget and, if
 * so, requests the hand cursor. The hover test reuses the shadowed target method with the same
 * arguments the render call received.
 */
package gg.quavitia.graphite.mixins.accessibility;

import gg.quavitia.graphite.accessibility.Cursor;
import gg.quavitia.graphite.accessibility.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_85125467;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_85125467.class)
public abstract class MixinButtonWidget {
    @Shadow public abstract boolean m_07260289(Minecraft client, int x, int y);

    /**
     * Injecting at RETURN runs the check after the widget has been drawn, and it runs again on
     * every render call.
     */
    @Inject(method = "m_43811351", at = @At("RETURN"))
    void impl$render(Minecraft client, int x, int y, CallbackInfo ci) {
        // The x and y render arguments are passed unchanged to the shadowed hover test.
        var isMouseOver = this.m_07260289(client, x, y);
        if (isMouseOver) {
            Cursor.request(CursorType.HAND);
        }
    }
}
