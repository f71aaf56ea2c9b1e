// Stands in for Minecraft 1.8.9's EntityRenderer (game renderer): lightmap, camera, the world pass and the GUI pass.
package net.minecraft.unmapped;

import java.nio.FloatBuffer;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.vk.buffer.VkVertexBuffer;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.util.glu.Project;

public class C_03140863 {
    private Minecraft f_61271335;
    private final int[] lightmapColors = new int[256];
    // what RenderGlobal, RenderManager and TileEntityRendererDispatcher hold in the game
    private C_54305154 skyVBO;
    private C_71252617<C_40996800> playerRenderer;
    private final C_54316295 chestRenderer = new C_54316295();
    private final C_83623978 enderChestRenderer = new C_83623978();
    private final C_64763561 signRenderer = new C_64763561();
    private final C_29751036 skullRenderer = new C_29751036();
    private final C_84615110 itemRenderer = new C_84615110();
    private VkVertexBuffer chunk;
    private long[] chunkTextures;
    // ActiveRenderInfo: the camera's matrices as set up for the world pass
    private final FloatBuffer modelView = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);

    public C_03140863(Minecraft client) {
        this.f_61271335 = client;
    }

    // the game uploads the colours to the lightmap texture afterwards
    private void m_72834990(float tickDelta) {
        C_34399650 world = this.f_61271335.f_26407825;
        // Builds a grey table with block light weighted by a fixed 1.5 and ignores tickDelta; the
        // game tints each channel, adds torch flicker, lightning and gamma, and rebuilds only when
        // an update is flagged.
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
            this.renderWorld(tickDelta);
        }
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
        if (client.f_26407825 != null) this.renderHotbar(scaledWidth, scaledHeight);
        if (client.f_70816363 != null) {
            int mouseX = Mouse.getX() * scaledWidth / client.width;
            int mouseY = scaledHeight - Mouse.getY() * scaledHeight / client.height - 1;
            client.f_70816363.m_93956703(mouseX, mouseY, tickDelta);
        }
    }

    // renderWorldPass: camera, sky, entities and block entities in standard item lighting, the translucent terrain
    private void renderWorld(float tickDelta) {
        Minecraft client = this.f_61271335;
        C_37925375.m_50954362(0.47F, 0.65F, 1.0F, 0.0F);
        C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        // The far plane is twice the render distance in blocks, so 8 chunks give 256; the game
        // multiplies by the square root of two instead.
        Project.gluPerspective(client.f_58088711.fov, (float) client.width / client.height, 0.05F, client.f_58088711.renderDistance * 16 * 2.0F);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_89802155();
        // A fixed pose, tilted 20 degrees with the scene moved 2.5 down, replaces the game's
        // camera at the viewing entity's eyes.
        C_37925375.m_51248307(20.0F, 1.0F, 0.0F, 0.0F);
        C_37925375.m_36201038(0.0F, -2.5F, 0.0F);
        C_37925375.m_29750671(GL11.GL_MODELVIEW_MATRIX, this.modelView);
        C_37925375.m_29750671(GL11.GL_PROJECTION_MATRIX, this.projection);
        C_37925375.m_62426402();
        C_37925375.m_33736929();
        this.renderSky();
        C_14999373.m_00064778();
        // Every model after this gets lightmap coordinates 240, 240, full light; the game sets
        // them per entity from its brightness.
        C_16155876.m_37892106(GL13.GL_TEXTURE1, 240.0F, 240.0F);
        if (this.playerRenderer == null) {
            this.playerRenderer = new C_71252617<>(new C_32232284(client.textRenderer));
            this.playerRenderer.parts.add(new C_94760802().addBox(-4.0F, -8.0F, -4.0F, 8, 8, 8).addBox(-4.0F, 0.0F, -2.0F, 8, 12, 4));
            this.playerRenderer.parts.add(new C_94760802().addBox(-8.0F, 0.0F, -2.0F, 4, 12, 4).addBox(4.0F, 0.0F, -2.0F, 4, 12, 4));
            this.playerRenderer.parts.add(new C_94760802().addBox(-4.0F, 12.0F, -2.0F, 4, 12, 4).addBox(0.0F, 12.0F, -2.0F, 4, 12, 4));
        }
        for (C_40996800 player : client.f_26407825.players) {
            // Each player is drawn at one fixed spot 5 units ahead; the game draws each at its
            // interpolated position.
            this.playerRenderer.render(player, "Player", 0.0, 0.0, -5.0, 20.0F, tickDelta);
            this.playerRenderer.renderOutlines = true;
            this.playerRenderer.render(player, "Player", 0.0, 0.0, -5.0, 20.0F, tickDelta);
            this.playerRenderer.renderOutlines = false;
        }
        this.chestRenderer.m_74545598(-3.0, 0.0, -6.0, tickDelta, -1);
        this.enderChestRenderer.m_08145964(2.0, 0.0, -6.0, tickDelta, -1);
        this.signRenderer.m_07188493(-2.5, 0.0, -4.0, tickDelta, -1);
        this.skullRenderer.m_95502655(1.5F, 0.0F, -4.0F, 30.0F, -1);
        C_14999373.m_94129982();
        this.renderTerrain();
        C_37925375.m_10221654(GL11.GL_DEPTH_BUFFER_BIT);
    }

    // renderSky: the sky plane from its vertex buffer, built once (the game also sets the client-side vertex arrays)
    private void renderSky() {
        if (this.skyVBO == null) {
            this.skyVBO = new C_54305154(C_90362304.f_63729920);
            C_93396801 buffer = C_96603444.m_23865043().m_74061400();
            buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_63729920);
            for (int x = -384; x < 384; x += 64) {
                for (int z = -384; z < 384; z += 64) {
                    buffer.m_07150154(x, 16.0, z).m_27858740();
                    buffer.m_07150154(x + 64, 16.0, z).m_27858740();
                    buffer.m_07150154(x + 64, 16.0, z + 64).m_27858740();
                    buffer.m_07150154(x, 16.0, z + 64).m_27858740();
                }
            }
            buffer.finishDrawing();
            this.skyVBO.m_46516744(buffer.getByteBuffer());
        }
        C_37925375.m_52015173();
        C_37925375.m_96682108();
        C_37925375.m_94091499(false);
        // A fixed colour; the game takes the sky colour at the camera and also draws sun, moon and
        // stars.
        C_37925375.m_64365553(0.47F, 0.65F, 1.0F, 1.0F);
        this.skyVBO.m_25220251();
        this.skyVBO.m_74445395(GL11.GL_QUADS);
        this.skyVBO.m_05909485();
        C_37925375.m_94091499(true);
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        C_37925375.m_33736929();
    }

    // Sodium's world renderer draws the chunk meshes through its chunk renderer with the camera's matrices; the
    // one chunk here is a 16x16 ground, both faces; its atlas is the Vulkan mod's white image (no art), its lightmap the mod's
    private void renderTerrain() {
        Minecraft client = this.f_61271335;
        if (client.chunkRenderer == null) return;
        if (this.chunk == null) {
            float[][] corners = {{-8, -16}, {-8, 0}, {8, 0}, {-8, -16}, {8, 0}, {8, -16}};
            java.nio.ByteBuffer vertices = BufferUtils.createByteBuffer(12 * 32);
            for (int face = 0; face < 2; face++) {
                for (int i = 0; i < 6; i++) {
                    float[] c = corners[face == 0 ? i : 5 - i];
                    vertices.putFloat(c[0]).putFloat(0.0F).putFloat(c[1]).putInt(0xFF50A040);
                    vertices.putFloat((c[0] + 8) / 16).putFloat(-c[1] / 16).putFloat(0.97F).putFloat(0.97F);
                }
            }
            vertices.flip();
            this.chunk = VkVertexBuffer.upload(vertices, 12);
            try {
                ClassLoader loader = C_03140863.class.getClassLoader();
                Class<?> textures = Class.forName("gg.quavitia.graphite.render.textures.Textures", true, loader);
                Object white = textures.getMethod("getWhiteTexture").invoke(textures.getField("INSTANCE").get(null));
                Object lightmap = Class.forName("gg.quavitia.graphite.render.world.Lightmap", true, loader).getMethod("getLightmapImage")
                        .invoke(Class.forName("gg.quavitia.graphite.render.world.Lightmap", true, loader).getMethod("getInstance").invoke(null));
                this.chunkTextures = new long[4];
                Object[] images = {white, lightmap};
                for (int i = 0; i < 2; i++) {
                    this.chunkTextures[i * 2] = (Long) images[i].getClass().getMethod("getImageView").invoke(images[i]);
                    this.chunkTextures[i * 2 + 1] = (Long) images[i].getClass().getMethod("getSampler").invoke(images[i]);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        client.chunkRenderer.render(DefaultTerrainRenderPasses.TRANSLUCENT, new Matrix4f(this.projection), new Matrix4f(this.modelView), this.chunk,
                this.chunkTextures[0], this.chunkTextures[1], this.chunkTextures[2], this.chunkTextures[3]);
    }

    // GuiIngame: the held item in the hotbar, in GUI item lighting, and a line of text
    private void renderHotbar(int scaledWidth, int scaledHeight) {
        C_37925375.m_62426402();
        C_14999373.m_28358909();
        C_37925375.m_55305366();
        C_37925375.m_36201038(scaledWidth / 2.0F, scaledHeight - 12.0F, 100.0F);
        C_37925375.m_77345436(32.0F, -32.0F, 32.0F);
        // Only this item is drawn; the game draws the hotbar texture and the item in every slot.
        this.itemRenderer.renderItem();
        C_37925375.m_23590488();
        C_14999373.m_94129982();
        C_37925375.m_21251773();
        this.f_61271335.textRenderer.drawString("Graphite", 2, 2, -1);
    }
}
