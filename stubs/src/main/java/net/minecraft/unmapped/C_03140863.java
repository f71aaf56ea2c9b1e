// Stands in for Minecraft 1.8.9's EntityRenderer (game renderer): lightmap, camera, and the GUI pass.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

public class C_03140863 {
    private Minecraft f_61271335;
    private final int[] lightmapColors = new int[256];

    public C_03140863(Minecraft client) {
        this.f_61271335 = client;
    }

    // the game uploads the colours to the lightmap texture afterwards
    private void m_72834990(float tickDelta) {
        C_34399650 world = this.f_61271335.f_26407825;
        float sky = world.m_31573274(1.0F) * 0.95F + 0.05F;
        float[] table = world.f_00524883.m_55635873();
        for (int i = 0; i < 256; ++i) {
            float light = Math.min(1.0F, table[i / 16] * sky + table[i % 16] * 1.5F);
            int c = (int) (light * 255.0F);
            this.lightmapColors[i] = 0xFF000000 | c << 16 | c << 8 | c;
        }
    }

    public void render(float tickDelta) {
        Minecraft client = this.f_61271335;
        if (client.f_26407825 != null) {
            this.m_72834990(tickDelta);
            C_37925375.m_76931806(GL11.GL_PROJECTION);
            C_37925375.m_89802155();
            Project.gluPerspective(client.f_58088711.fov, (float) client.width / client.height, 0.05F, client.f_58088711.renderDistance * 16 * 2.0F);
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
            C_37925375.m_89802155();
        }
        if (client.f_70816363 != null) {
            int scale = client.guiScale();
            int scaledWidth = (client.width + scale - 1) / scale;
            int scaledHeight = (client.height + scale - 1) / scale;
            C_37925375.m_10221654(GL11.GL_DEPTH_BUFFER_BIT);
            C_37925375.m_76931806(GL11.GL_PROJECTION);
            C_37925375.m_89802155();
            C_37925375.m_80062613(0.0, scaledWidth, scaledHeight, 0.0, 1000.0, 3000.0);
            C_37925375.m_76931806(GL11.GL_MODELVIEW);
            C_37925375.m_89802155();
            C_37925375.m_36201038(0.0F, 0.0F, -2000.0F);
            int mouseX = Mouse.getX() * scaledWidth / client.width;
            int mouseY = scaledHeight - Mouse.getY() * scaledHeight / client.height - 1;
            client.f_70816363.m_93956703(mouseX, mouseY, tickDelta);
        }
    }
}
