/*
 * Replaces the bodies of the target class's static state methods through Mixin so that each call
 * is handed to RenderState, RenderSystem or GLTextureBridge. It also swaps the glViewport call
 * inside m_22122865 for Renderer.setViewport. Most methods are one-line forwarders and several
 * have empty bodies, so any state that builds up, such as blend, depth, fog or matrix values, is
 * held by the receiving classes and not here. The one method with its own logic copies a
 * RenderSystem matrix into the caller's FloatBuffer.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Renderer;

import net.minecraft.unmapped.C_37925375;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the legacy GL state calls to {@link RenderState}, {@link RenderSystem} and the
 * texture bridge; fixed-function calls that are not modeled become no-ops.
 */
@Mixin(C_37925375.class)
public class MixinGlStateManager {

    @Overwrite(remap = false)
    public static void m_20466433(int texture) {
        // Both texture binding and active-unit selection in m_79158255 go to GLTextureBridge, so
        // the bound id and the current unit are handled by the same class.
        GLTextureBridge.bindTexture(texture);
    }

    /**
     * Only the glViewport invocation inside m_22122865 is replaced, and the rest of that method
     * still runs. The four ints arrive unchanged, so (0, 0, 854, 480) reaches Renderer.setViewport
     * as (0, 0, 854, 480).
     */
    @Redirect(
            method = "m_22122865",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/GL11;glViewport(IIII)V"
            ),
            remap = false
    )
    private static void viewport(int x, int y, int width, int height) {
        Renderer.setViewport(x, y, width, height);
    }

    @Overwrite(remap = false)
    public static void m_59888575() {
        RenderState.enableColorLogicOp();
    }

    @Overwrite(remap = false)
    public static void m_39598186() {
        RenderState.disableColorLogicOp();
    }

    /**
     * Unlike its neighbours, this overwrite has no remap = false, so Mixin resolves the name
     * through the mapping. The same holds for every overwrite from m_36566125 to the end.
     */
    @Overwrite
    public static void m_53319513(int op) {
        RenderState.logicOp(op);
    }

    @Overwrite(remap = false)
    public static void m_79158255(int texture) {
        GLTextureBridge.activeTexture(texture);
    }

    @Overwrite(remap = false)
    public static void m_33736929() {
        // The texture enable flag goes to RenderSystem while the bound id goes to GLTextureBridge,
        // so the two are tracked by different classes.
        RenderSystem.enableTexture();
    }

    @Overwrite(remap = false)
    public static void m_52015173() {
        RenderSystem.disableTexture();
    }

    /**
     * The mask passes through untouched, so a combined value such as GL11.GL_COLOR_BUFFER_BIT |
     * GL11.GL_DEPTH_BUFFER_BIT depends on RenderState.clear to act on each bit that is set.
     */
    @Overwrite(remap = false)
    public static void m_10221654(int mask) {
        RenderState.clear(mask);
    }

    @Overwrite(remap = false)
    public static void m_50954362(float r, float g, float b, float a) {
        RenderState.setClearColor(r, g, b, a);
    }

    @Overwrite(remap = false)
    public static void m_36537441(double depth) {
        RenderState.clearDepth(depth);
    }

    @Overwrite(remap = false)
    public static void m_21251773() {
        RenderState.disableDepthTest();
    }

    @Overwrite(remap = false)
    public static void m_62426402() {
        RenderState.enableDepthTest();
    }

    @Overwrite(remap = false)
    public static void m_85656715(int func) {
        RenderState.depthFunc(func);
    }

    @Overwrite(remap = false)
    public static void m_94091499(boolean flag) {
        RenderState.depthMask(flag);
    }

    @Overwrite(remap = false)
    public static void m_61633217(boolean red, boolean green, boolean blue, boolean alpha) {
        RenderState.colorMask(red, green, blue, alpha);
    }

    @Overwrite(remap = false)
    public static void m_94088189() {
        RenderState.enableBlend();
    }

    @Overwrite(remap = false)
    public static void m_72824863() {
        RenderState.disableBlend();
    }

    @Overwrite(remap = false)
    public static void m_12614319(int sourceFactor, int destFactor) {
        RenderState.blendFunc(sourceFactor, destFactor);
    }

    @Overwrite(remap = false)
    public static void m_55656894(int srcFactorRGB, int dstFactorRGB, int srcFactorAlpha, int dstFactorAlpha) {
        RenderState.blendFuncSeparate(srcFactorRGB, dstFactorRGB, srcFactorAlpha, dstFactorAlpha);
    }

    @Overwrite(remap = false)
    public static void m_15324905() {
        RenderState.enableCull();
    }

    @Overwrite(remap = false)
    public static void m_96682108() {
        RenderState.disableCull();
    }

    @Overwrite(remap = false)
    public static void m_23346504() {
        RenderState.enablePolygonOffset();
    }

    @Overwrite(remap = false)
    public static void m_78776460() {
        RenderState.disablePolygonOffset();
    }

    @Overwrite(remap = false)
    public static void m_46775712(float factor, float units) {
        RenderState.polygonOffset(factor, units);
    }

    @Overwrite(remap = false)
    public static void m_64365553(float r, float g, float b, float a) {
        RenderState.setShaderColor(r, g, b, a);
    }

    /**
     * The body is empty, so any call returns at once with no state change, whatever type value is
     * passed, including null.
     */
    @Overwrite
    public static void m_36566125(C_37925375.C_64498466 type) {
    }

    @Overwrite
    public static void m_81223813(C_37925375.C_64498466 type) {
    }

    // RGB colour with full alpha.
    @Overwrite
    public static void m_38257475(float r, float g, float b) {
        // This calls the overwritten four-argument method rather than RenderState directly, so
        // both colour entry points share one route. (0.5, 0.2, 1.0) becomes setShaderColor(0.5,
        // 0.2, 1.0, 1.0).
        m_64365553(r, g, b, 1.0F);
    }

    @Overwrite
    public static void m_95177463() {
        RenderSystem.enableFog();
    }

    @Overwrite
    public static void m_31619385() {
        RenderSystem.disableFog();
    }

    @Overwrite
    public static void m_66720540(float start) {
        RenderSystem.setFogStart(start);
    }

    @Overwrite
    public static void m_72576272(float end) {
        RenderSystem.setFogEnd(end);
    }

    @Overwrite
    public static void m_53945506(int param) {} // no-op

    @Overwrite
    public static void m_42286697(float density) {
        RenderSystem.setFogDensity(density);
    }

    // ---- RenderSystem-emulated matrix stack / transform calls ----
    @Overwrite
    public static void m_76931806(int mode) {
        // The mode is only forwarded and no copy is kept here, so RenderSystem alone decides which
        // emulated matrix the later push, pop, translate and similar calls affect.
        RenderSystem.matrixMode(mode);
    }

    @Overwrite
    public static void m_55305366() {
        RenderSystem.pushMatrix();
    }

    @Overwrite
    public static void m_23590488() {
        RenderSystem.popMatrix();
    }

    @Overwrite
    public static void m_89802155() {
        RenderSystem.loadIdentity();
    }

    @Overwrite
    public static void m_36201038(float x, float y, float z) {
        RenderSystem.translate(x, y, z);
    }

    /**
     * The double overload forwards to RenderSystem's double translate, so any narrowing to float
     * happens there and not in this method.
     */
    @Overwrite
    public static void m_89474766(double x, double y, double z) {
        RenderSystem.translate(x, y, z);
    }

    @Overwrite
    public static void m_29750671(int pname, java.nio.FloatBuffer buf) {
        // GL_MODELVIEW_MATRIX / GL_PROJECTION_MATRIX / GL_TEXTURE_MATRIX -> fill `buf` with the
        // emulated matrix; any other pname leaves `buf` cleared.
        buf.clear();
        // GL11 matrix constants are compile-time ints, which lets them act as switch labels. For
        // example, GL_PROJECTION_MATRIX selects writeProjection.
        switch (pname) {
            case GL11.GL_MODELVIEW_MATRIX -> RenderSystem.writeModelView(buf);
            case GL11.GL_PROJECTION_MATRIX -> RenderSystem.writeProjection(buf);
            case GL11.GL_TEXTURE_MATRIX -> RenderSystem.writeTexture(buf);
            default -> {
            }
        }
        // rewind sets the position back to 0 and keeps the limit at capacity, so a caller reading
        // with get() starts at the first element whatever position the writer left. For an
        // unmatched pname the old contents remain, because clear only resets the indices and does
        // not zero the data.
        buf.rewind();
    }

    @Overwrite
    public static void m_51248307(float angle, float x, float y, float z) {
        RenderSystem.rotate(angle, x, y, z);
    }

    @Overwrite
    public static void m_77345436(float x, float y, float z) {
        RenderSystem.scale(x, y, z);
    }

    @Overwrite
    public static void m_55521633(double x, double y, double z) {
        RenderSystem.scale(x, y, z);
    }

    @Overwrite
    public static void m_80062613(double l, double r, double b, double t, double zn, double zf) {
        RenderSystem.ortho(l, r, b, t, zn, zf);
    }

    /**
     * The buffer is passed as is, neither rewound nor flipped, so its current position and
     * remaining count decide what RenderSystem.multiply sees.
     */
    @Overwrite
    public static void m_95707439(java.nio.FloatBuffer m) {
        RenderSystem.multiply(m);
    }

    // Lighting toggles go to RenderState; the remaining fixed-function helpers are no-ops.
    @Overwrite
    public static void m_58735801() {
        RenderState.setLightingEnabled(true);
    }

    @Overwrite
    public static void m_04437956() {
        RenderState.setLightingEnabled(false);
    }

    /**
     * Per-light calls return without recording anything, so only the global lighting flag set by
     * the two methods above reaches RenderState.
     */
    @Overwrite
    public static void m_39744458(int light) {
    }

    @Overwrite
    public static void m_33324377(int light) {
    }

    @Overwrite
    public static void m_60522809() {
    }

    @Overwrite
    public static void m_71790378() {
    }

    @Overwrite
    public static void m_36138394(int face, int mode) {
    }

    @Overwrite
    public static void m_87800947(int face) {
    }

    @Overwrite
    public static void m_48861109() {
    }

    @Overwrite
    public static void m_94175814() {
    }

    @Overwrite
    public static void m_64123799() {
    }

    @Overwrite
    public static void m_73776498() {
    }

    @Overwrite
    public static void m_10475227(int mode) {
    }

    @Overwrite
    public static void m_52628043(int list) {
    }

    // Alpha test state goes to RenderSystem.
    @Overwrite
    public static void m_65380947(int func, float ref) {
        // func and ref are forwarded untouched, so GL11.GL_GREATER with 0.1F reaches
        // RenderSystem.alphaFunc exactly as given.
        RenderSystem.alphaFunc(func, ref);
    }

    @Overwrite
    public static void m_34926523() {
        RenderSystem.disableAlphaTest();
    }

    @Overwrite
    public static void m_65692258() {
        RenderSystem.enableAlphaTest();
    }

    @Overwrite
    public static void m_52850455() {
    }

    @Overwrite
    public static void m_59905173() {
    }

    @Overwrite
    public static void m_62829632(C_37925375.C_64498466 coord, int pname) {
    }

    /**
     * Returns without reading params, so the buffer's position and contents stay as the caller
     * left them.
     */
    @Overwrite
    public static void m_16603434(C_37925375.C_64498466 coord, int pname, java.nio.FloatBuffer params) {
    }
}
