// Stands in for Minecraft 1.8.9's ScorePlayerTeam.
package net.minecraft.unmapped;

public class C_97595263 {
    private final String colorPrefix;

    public C_97595263(String colorPrefix) {
        this.colorPrefix = colorPrefix;
    }

    public String m_92719207() {
        return this.colorPrefix;
    }
}
