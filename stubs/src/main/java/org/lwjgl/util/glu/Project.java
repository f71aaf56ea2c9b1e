// Stands in for LWJGL 2's GLU Project as the game ships it: the perspective matrix, multiplied onto GL's.
package org.lwjgl.util.glu;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class Project {
    private static final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);

    public static void gluPerspective(float fovy, float aspect, float zNear, float zFar) {
        float radians = (float) Math.toRadians(fovy / 2.0F);
        float deltaZ = zFar - zNear;
        float sine = (float) Math.sin(radians);
        if (deltaZ == 0.0F || sine == 0.0F || aspect == 0.0F) return;
        float cotangent = (float) Math.cos(radians) / sine;
        for (int i = 0; i < 16; i++) matrix.put(i, i % 5 == 0 ? 1.0F : 0.0F);
        matrix.put(0, cotangent / aspect);
        matrix.put(5, cotangent);
        matrix.put(10, -(zFar + zNear) / deltaZ);
        matrix.put(11, -1.0F);
        matrix.put(14, -2.0F * zNear * zFar / deltaZ);
        matrix.put(15, 0.0F);
        GL11.glMultMatrixf(matrix);
    }
}
