// Stands in for Minecraft 1.8.9's RendererLivingEntity: the model with its overlay colours, and the name tag.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class C_71252617<T extends C_74425583> extends C_53593123<T> {
    // the main model's parts (the game's ModelBase)
    public final List<C_94760802> parts = new ArrayList<>();
    public boolean renderOutlines;

    public C_71252617(C_32232284 dispatcher) {
        super(dispatcher);
    }

    // doRender: the model at the entity's place, tinted by the hurt overlay, or by the team colour in the outline pass
    public void render(T entity, String name, double x, double y, double z, float yaw, float tickDelta) {
        C_37925375.m_55305366();
        C_37925375.m_96682108();
        C_37925375.m_89474766(x, y, z);
        C_37925375.m_51248307(180.0F - yaw, 0.0F, 1.0F, 0.0F);
        C_37925375.m_77345436(-1.0F, -1.0F, 1.0F);
        C_37925375.m_36201038(0.0F, -1.5078125F, 0.0F);
        if (this.renderOutlines) {
            boolean team = this.m_88630402(entity);
            for (C_94760802 part : this.parts) part.m_71968273(0.0625F);
            if (team) this.m_04737958();
        } else {
            boolean brightness = this.m_07703373(entity, tickDelta, true);
            for (C_94760802 part : this.parts) part.m_71968273(0.0625F);
            if (brightness) this.m_61621617();
        }
        C_37925375.m_15324905();
        C_37925375.m_23590488();
        if (!this.renderOutlines) this.m_57999929(entity, name, x, y, z);
    }

    protected int m_42124033(T entity, float brightness, float tickDelta) {
        return 0;
    }

    // the game sets a GL texture environment that blends the returned overlay in
    public boolean m_07703373(T entity, float tickDelta, boolean combineTextures) {
        int color = this.m_42124033(entity, entity.m_95186532(tickDelta), tickDelta);
        boolean glow = (color >> 24 & 255) > 0;
        boolean hurt = entity.f_51635995 > 0 || entity.f_74213954 > 0;
        return glow || hurt && combineTextures;
    }

    // the game resets the GL texture environment here
    public void m_61621617() {
    }

    public boolean m_88630402(T entity) {
        int color = 0xFFFFFF;
        if (entity instanceof C_40996800 && entity.m_00786958() != null) {
            String format = C_23014920.m_68052299(entity.m_00786958().m_92719207());
            if (format.length() >= 2) color = this.m_43404092().m_66924653(format.charAt(1));
        }
        C_37925375.m_04437956();
        C_37925375.m_64365553((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, 1.0F);
        return true;
    }

    public void m_04737958() {
        C_37925375.m_58735801();
        C_37925375.m_33736929();
    }

    public void m_57999929(T entity, String name, double x, double y, double z) {
        C_23014920 textRenderer = this.m_43404092();
        C_37925375.m_55305366();
        C_37925375.m_89474766(x, y + 2.3, z);
        GL11.glNormal3f(0.0F, 1.0F, 0.0F);
        C_37925375.m_77345436(-0.025F, -0.025F, 0.025F);
        C_37925375.m_04437956();
        textRenderer.drawString(name, -textRenderer.getStringWidth(name) / 2, 0, -1);
        C_37925375.m_58735801();
        C_37925375.m_23590488();
    }
}
