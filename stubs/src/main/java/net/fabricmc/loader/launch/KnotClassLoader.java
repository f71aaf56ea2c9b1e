// Stands in for Fabric Loader's Knot class loader: game and mod classes pass through the mixin transformer.
package net.fabricmc.loader.launch;

import java.io.IOException;

// Also serves as the JVM's system class loader (-Djava.system.class.loader) so tests load through it.
public final class KnotClassLoader extends ClassLoader {
    private static final String[] TRANSFORMED = {
        "net.minecraft.", "gg.quavitia.", "net.caffeinemc.", "org.lwjgl.util.glu.Project"
    };

    public KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transformed(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) type = findClass(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = Knot.classBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (MixinServiceKnot.transformer == null) boot();
        bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    private static void boot() throws ClassNotFoundException {
        try {
            Knot.boot();
        } catch (Exception e) {
            throw new ClassNotFoundException("mixin bootstrap failed", e);
        }
    }

    private static boolean transformed(String name) {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
