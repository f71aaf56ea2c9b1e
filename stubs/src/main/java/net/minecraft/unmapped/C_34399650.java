// Stands in for Minecraft 1.8.9's WorldClient: the world's time, sky light, lightning and its players.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_34399650 {
    public final List<C_40996800> players = new ArrayList<>();
    public Dimension f_00524883;
    public long time;
    public int lightningTicks;

    public C_34399650(Dimension dimension) {
        this.f_00524883 = dimension;
    }

    public float m_31573274(float tickDelta) {
        // Uses the raw day fraction and no rain or thunder dimming, unlike the game.
        float angle = ((int) (this.time % 24000L) + tickDelta) / 24000.0F - 0.25F;
        if (angle < 0.0F) ++angle;
        float f = 1.0F - ((float) Math.cos(angle * Math.PI * 2.0) * 2.0F + 0.2F);
        f = 1.0F - Math.min(1.0F, Math.max(0.0F, f));
        return f * 0.8F + 0.2F;
    }

    public int m_11056522() {
        return this.lightningTicks;
    }
}
