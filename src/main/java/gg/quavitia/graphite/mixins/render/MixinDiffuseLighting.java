/*
 * Replaces three static lighting methods of C_14999373: two enable lighting in RenderState and
 * write a pair of light directions into its shared buffers, and the third only disables lighting.
 * Standard lighting writes the fixed directions as they are, while inventory lighting rotates
 * copies of them first, and both write through setLightDirections.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.pipeline.RenderState;

import net.minecraft.unmapped.C_14999373;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

@Mixin(C_14999373.class)
public class MixinDiffuseLighting {

    /**
     * Normalized once at class load; callers copy it before rotating because JOML's rotate and
     * normalize change the vector in place.
     */
    @Unique
    private static final Vector3f LIGHT0_RAW = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    @Unique
    private static final Vector3f LIGHT1_RAW = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();

    // Inventory rotation angles (degrees -> radians)
    @Unique
    private static final float INV_YAW_RAD = (float) Math.toRadians(-30.0);
    @Unique
    private static final float INV_PITCH_RAD = (float) Math.toRadians(165.0);

    /**
     * Writes both light directions into the shared light-direction buffers.
     */
    @Unique
    private static void setLightDirections(Vector3f light0, Vector3f light1) {
        // Write directly via memPut
        long ptr0 = RenderState.lightDirection0.getPtr();
        // Each buffer gets x, y, z as consecutive 4-byte floats at offsets 0, 4 and 8, so it needs
        // room for 12 bytes.
        MemoryUtil.memPutFloat(ptr0,     light0.x);
        MemoryUtil.memPutFloat(ptr0 + 4, light0.y);
        MemoryUtil.memPutFloat(ptr0 + 8, light0.z);

        long ptr1 = RenderState.lightDirection1.getPtr();
        MemoryUtil.memPutFloat(ptr1,     light1.x);
        MemoryUtil.memPutFloat(ptr1 + 4, light1.y);
        MemoryUtil.memPutFloat(ptr1 + 8, light1.z);

        // Flag the uniforms as changed
        RenderState.markUniformsDirty();
    }

    /**
     * Standard lighting: the unrotated light directions.
     */
    @Overwrite
    public static void m_00064778() {
        RenderState.setLightingEnabled(true);
        setLightDirections(
                new Vector3f(LIGHT0_RAW),
                new Vector3f(LIGHT1_RAW)
        );
    }

    /**
     * Inventory lighting: rotates the light directions into inventory orientation.
     */
    @Overwrite
    public static void m_28358909() {
        RenderState.setLightingEnabled(true);

        // Rotates the copy by 165 degrees about X, then by -30 degrees about Y; the order matters
        // since these rotations do not commute.
        Vector3f light0 = new Vector3f(LIGHT0_RAW)
                .rotateX(INV_PITCH_RAD)
                .rotateY(INV_YAW_RAD)
                .normalize();
        Vector3f light1 = new Vector3f(LIGHT1_RAW)
                .rotateX(INV_PITCH_RAD)
                .rotateY(INV_YAW_RAD)
                .normalize();

        setLightDirections(light0, light1);
    }

    /**
     * Disables lighting.
     */
    @Overwrite
    public static void m_94129982() {
        // Only the flag is cleared; the stored directions stay in the buffers until an enabling
        // method rewrites them.
        RenderState.setLightingEnabled(false);
    }
}
