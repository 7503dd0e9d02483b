// Stand-in for a loader's game class loader (Fabric's Knot, NeoForge's module layer): child-first, every class through Mixin.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/** Loads the stand-in game and the mod itself; the libraries and the launcher's own classes come from the parent. */
public final class GameClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.",
        "org.joml.", "org.lwjgl.", "net.neoforged.bus.", "net.jodah.typetools.", "org.apache.logging.",
    };

    static {
        registerAsParallelCapable();
    }

    private final HostMixinService mixin;

    public GameClassLoader(URL[] urls, ClassLoader parent, HostMixinService mixin) {
        super("game", urls, parent);
        this.mixin = mixin;
    }

    private static boolean parentFirst(String name) {
        if (name.startsWith("standin.host.")) {
            return !name.equals("standin.host.Game") && !name.startsWith("standin.host.Game$");
        }
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            // Child-first: a class found in this loader's own URLs is defined here, after Mixin
            // transforms its bytes, and the parent is asked only when no such class file exists,
            // the reverse of the parent-first order that java.lang.ClassLoader uses.
            if (c == null && !parentFirst(name)) {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url != null) {
                    byte[] bytes;
                    try (InputStream in = url.openStream()) {
                        bytes = in.readAllBytes();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    bytes = mixin.transformer().transformClassBytes(name, name, bytes);
                    c = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (c == null) {
                c = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        // Own URLs are searched before the parent, unlike ClassLoader.getResource, which asks the
        // parent first.
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Set<URL> urls = new LinkedHashSet<>(Collections.list(findResources(name)));
        urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }
}
