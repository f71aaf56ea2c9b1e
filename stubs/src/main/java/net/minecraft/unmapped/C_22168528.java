// Stands in for Minecraft 1.8.9's ResourceLocation (identifier "namespace:path").
package net.minecraft.unmapped;

public class C_22168528 {
    private final String namespace;
    private final String path;

    public C_22168528(String id) {
        int colon = id.indexOf(':');
        // The game lowercases the namespace and uses minecraft when it is empty.
        this.namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.path = id.substring(colon + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof C_22168528 other && this.namespace.equals(other.namespace) && this.path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
