/*
 * Replaces C_02041937's three synchronized static methods: the first returns its range argument
 * unchanged, and the other two do nothing.
 */
package gg.quavitia.graphite.mixins.render;

import net.minecraft.unmapped.C_02041937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

// Display list allocation is stubbed out
@Mixin(C_02041937.class)
public class MixinGlAllocationUtils {
    @Overwrite
    public static synchronized int m_20884853(int range) {
        // For example, a request of 5 returns 5.
        return range;
    }

    @Overwrite
    public static synchronized void m_85760970(int list, int range) {
    }

    @Overwrite
    public static synchronized void m_01064782(int list) {
    }
}
