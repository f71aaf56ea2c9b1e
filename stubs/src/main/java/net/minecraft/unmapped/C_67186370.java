// Stands in for Minecraft 1.8.9's ModelBox: an axis-aligned box drawn as six textured quads.
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_67186370 {
    private final float[] min;
    private final float[] max;

    public C_67186370(float x, float y, float z, float dx, float dy, float dz) {
        this.min = new float[] {x, y, z};
        this.max = new float[] {x + dx, y + dy, z + dz};
    }

    public void m_03447835(C_93396801 buffer, float scale) {
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                float[] normal = new float[3];
                normal[axis] = side == 0 ? -1.0F : 1.0F;
                buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_56603916);
                for (int corner = 0; corner < 4; corner++) {
                    // Each face here spans the whole texture, with u and v running from 0 to 1.
                    // The game's box maps its faces from texture offsets given when the box is
                    // built.
                    int u = corner == 1 || corner == 2 ? 1 : 0;
                    int v = corner >= 2 ? 1 : 0;
                    float[] p = new float[3];
                    p[axis] = side == 0 ? this.min[axis] : this.max[axis];
                    p[(axis + 1) % 3] = (side == 0 ? u : 1 - u) == 0 ? this.min[(axis + 1) % 3] : this.max[(axis + 1) % 3];
                    p[(axis + 2) % 3] = v == 0 ? this.min[(axis + 2) % 3] : this.max[(axis + 2) % 3];
                    buffer.m_07150154(p[0] * scale, p[1] * scale, p[2] * scale).m_37170459(u, v).m_53550389(normal[0], normal[1], normal[2]).m_27858740();
                }
                C_96603444.m_23865043().m_70070273();
            }
        }
    }
}
