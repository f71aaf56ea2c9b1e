/*
 * After the target's render method returns, converts the LWJGL pointer position into GUI
 * coordinates and requests the I-beam cursor when it lies inside the field. The hit test is a
 * half-open rectangle built from shadowed position and size fields. It is also gated on a shadowed
 * boolean.
 */
package gg.quavitia.graphite.mixins.accessibility;

import gg.quavitia.graphite.accessibility.Cursor;
import gg.quavitia.graphite.accessibility.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_16178213;
import net.minecraft.unmapped.C_85740840;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_16178213.class)
public abstract class MixinTextFieldWidget {
    @Shadow private boolean f_72813885;
    @Shadow public int f_62122459;
    @Shadow public int f_90267608;
    @Shadow @Final private int f_63065497;
    @Shadow @Final private int f_30184164;

    @Inject(method = "m_30049367", at = @At("RETURN"))
    void impl$render(CallbackInfo ci) {
        C_85740840 screen = Minecraft.m_20213497().f_70816363;
        // LWJGL reports display pixels with the origin at the bottom left, so each axis is scaled
        // to the screen size and y is flipped. Example: display 1920x1080, screen 480x270, pointer
        // (960, 1079) gives x = 960*480/1920 = 240 and y = 270 - 269 - 1 = 0, the top row.
        boolean isMouseOver = this.isMouseOver(Mouse.getX() * screen.width / Display.getWidth(), screen.height - Mouse.getY() * screen.height / Display.getHeight() - 1);
        if (isMouseOver) {
            Cursor.request(CursorType.IBEAM);
        }
    }

    /**
     * True only while the shadowed flag is set and the point lies in [x, x+width) by [y,
     * y+height). On the far edge, x equal to f_62122459 + f_63065497, it returns false.
     */
    @Unique
    public boolean isMouseOver(int mouseX, int mouseY) {
        return f_72813885 && mouseX >= f_62122459 && mouseY >= f_90267608 && mouseX < f_62122459 + f_63065497 && mouseY < f_90267608 + f_30184164;
    }
}
