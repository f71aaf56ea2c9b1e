// Stands in for Minecraft 1.8.9's Minecraft client: game start, the frame loop, and a short main (the example host).
package net.minecraft.client;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.vk.device.RenderDevice;
import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23014920;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_40996800;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_76792751;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_95462098;
import net.minecraft.unmapped.C_97595263;
import net.minecraft.unmapped.Dimension;
import net.minecraft.unmapped.TextureManager;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class Minecraft {
    private static Minecraft instance;
    public C_76792751 f_58088711;
    public C_34399650 f_26407825;
    public C_85740840 f_70816363;
    public C_23014920 textRenderer;
    public int width;
    public int height;
    private TextureManager textureManager;
    private C_06196994 framebuffer;
    private C_03140863 gameRenderer;
    public ChunkRenderer chunkRenderer;
    private int framesPresented;

    public Minecraft(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    // the example host: starts the game, shows the title screen, then a world and a screen over it, for N frames (argument; 600)
    public static void main(String[] args) {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 600;
        try {
            Minecraft client = new Minecraft(854, 480);
            client.m_81815981();
            client.run("start", 0);
            C_95462098 title = new C_95462098();
            client.displayScreen(title);
            client.moveMouse(title.buttons.get(0).x + 10, title.buttons.get(0).y + 10);
            client.run("title screen, mouse over the button", frames / 4);
            client.moveMouse(title.textField.f_62122459 + 10, title.textField.f_90267608 + 10);
            client.run("title screen, mouse over the text field", frames / 4);
            Display.setDisplayMode(new DisplayMode(960, 600));
            Object interop = mod("gg.quavitia.graphite.GraphiteInterop", "INSTANCE");
            interop.getClass().getMethod("setVsync", boolean.class).invoke(interop, false);
            // Sodium's chunk renderer compiles after the mod; the game's world renderer would create it
            client.chunkRenderer = (ChunkRenderer) Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", true, Minecraft.class.getClassLoader())
                    .getConstructor(RenderDevice.class, ChunkVertexType.class).newInstance(RenderDevice.INSTANCE, ChunkVertexType.TERRAIN);
            C_40996800 player = new C_40996800();
            player.team = new C_97595263("\u00a7c");
            player.f_51635995 = 10;
            client.f_26407825 = new C_34399650(new Dimension(0.0F, false));
            client.f_26407825.players.add(player);
            client.displayScreen(null);
            int worldFrames = frames - frames / 4 * 2;
            client.run("world, window resized, vsync off", worldFrames / 2);
            client.displayScreen(new C_85740840());
            client.run("world, a plain screen open over it", worldFrames - worldFrames / 2);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        // the game destroys the window here; the Vulkan swapchain on it has no teardown before that
        // (destroying it first races lavapipe's present thread), so the window goes with the process
    }

    // the mouse over a point of the GUI, whose pixels are scaled and counted from the top
    private void moveMouse(int guiX, int guiY) {
        Mouse.setCursorPosition(guiX * this.guiScale(), this.height - 1 - guiY * this.guiScale());
    }

    private void run(String phase, int frames) throws ReflectiveOperationException {
        for (int i = 0; i < frames && !Display.isCloseRequested(); i++, this.framesPresented++) this.m_97212553();
        Object pipelines = mod("gg.quavitia.graphite.GraphiteRenderer", "runtimePipelines");
        System.out.println("[Minecraft] " + phase + ": " + this.framesPresented + " frames presented, "
                + pipelines.getClass().getMethod("createdCount").invoke(pipelines) + " pipelines created, cursor "
                + mod("gg.quavitia.graphite.accessibility.Cursor", "cursorType") + ", swapchain "
                + mod("gg.quavitia.graphite.GraphiteInterop", "swapchainWidth") + "x" + mod("gg.quavitia.graphite.GraphiteInterop", "swapchainHeight"));
    }

    // a static field or no-argument static method of the mod, for the log
    private static Object mod(String className, String member) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className, true, Minecraft.class.getClassLoader());
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            if (field.getName().equals(member)) {
                field.setAccessible(true);
                return field.get(null);
            }
        }
        return type.getMethod(member).invoke(null);
    }

    public static Minecraft m_20213497() {
        return instance;
    }

    public void m_81815981() {
        this.f_58088711 = new C_76792751();
        Display.setDisplayMode(new DisplayMode(this.width, this.height));
        Display.setTitle("Minecraft 1.8.9");
        Display.create();
        C_16155876.m_66278306();
        this.framebuffer = new C_06196994(this.width, this.height, true);
        this.textureManager = new TextureManager();
        this.m_06165399();
        this.textRenderer = new C_23014920(new C_22168528("textures/font/ascii.png"), this.textureManager);
        C_37925375.m_33736929();
        C_37925375.m_10475227(GL11.GL_SMOOTH);
        C_37925375.m_36537441(1.0);
        C_37925375.m_62426402();
        C_37925375.m_85656715(GL11.GL_LEQUAL);
        C_37925375.m_65692258();
        C_37925375.m_65380947(GL11.GL_GREATER, 0.1F);
        C_37925375.m_87800947(GL11.GL_BACK);
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        this.gameRenderer = new C_03140863(this);
        C_37925375.m_22122865(0, 0, this.width, this.height);
    }

    // updateDisplay: polls the window and follows its size
    public void m_06165399() {
        Display.update();
        if (Display.wasResized()) {
            this.width = Math.max(1, Display.getWidth());
            this.height = Math.max(1, Display.getHeight());
            this.framebuffer.m_30370457(this.width, this.height);
            if (this.f_70816363 != null) this.displayScreen(this.f_70816363);
        }
    }

    // the loading screen redraws the window while the game loads
    public void m_13054060() {
        this.m_06165399();
    }

    /**
     * Only stores the screen and calls init, while the game's displayGuiScreen also closes the
     * previous screen, shows the main menu for null when no world is loaded, and grabs or frees
     * the mouse.
     */
    public void displayScreen(C_85740840 screen) {
        this.f_70816363 = screen;
        int scale = this.guiScale();
        if (screen != null) screen.init(this, (this.width + scale - 1) / scale, (this.height + scale - 1) / scale);
    }

    public int guiScale() {
        // Picks the largest scale that still leaves at least 320x240 GUI pixels, so 854x480 gives
        // 2 (854/3 is under 320). The game also caps it by the GUI scale option and makes it even
        // for a Unicode font, both of which this stub leaves out.
        int scale = 1;
        while (this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) ++scale;
        return scale;
    }

    /**
     * Renders one frame with a fixed partial tick of 1.0 and runs no game ticks, timer or input
     * handling, all of which the game's loop does before rendering.
     */
    public void m_97212553() {
        C_37925375.m_55305366();
        C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        this.framebuffer.m_33031986(true);
        C_37925375.m_33736929();
        this.gameRenderer.render(1.0F);
        this.framebuffer.m_15841644();
        C_37925375.m_23590488();
        C_37925375.m_55305366();
        this.framebuffer.m_00265154(this.width, this.height);
        C_37925375.m_23590488();
        this.m_06165399();
        Thread.yield();
        if (this.m_53086118() < 260) Display.sync(this.m_53086118());
    }

    public int m_53086118() {
        return this.f_26407825 == null && this.f_70816363 != null ? 30 : this.f_58088711.f_35709851;
    }

    public static int m_48314345() {
        for (int size = 16384; size > 0; size >>= 1) {
            GL11.glTexImage2D(GL11.GL_PROXY_TEXTURE_2D, 0, GL11.GL_RGBA, size, size, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            if (GL11.glGetTexLevelParameteri(GL11.GL_PROXY_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != 0) return size;
        }
        return -1;
    }

    public TextureManager m_65924382() {
        return this.textureManager;
    }

    public C_06196994 m_17688331() {
        return this.framebuffer;
    }
}
