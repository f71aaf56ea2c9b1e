// Stands in for Minecraft 1.8.9's Render<T> (entity renderer base).
package net.minecraft.unmapped;

public class C_53593123<T> {
    protected final C_32232284 dispatcher;

    protected C_53593123(C_32232284 dispatcher) {
        this.dispatcher = dispatcher;
    }

    public C_23014920 m_43404092() {
        return this.dispatcher.textRenderer;
    }
}
