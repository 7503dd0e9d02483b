/*
 * Holds one CompatSkinTextures per thread: set stores it, get reads it back on that thread and
 * returns null when nothing is set, and clear removes it.
 */
package com.melmevik.skinshift.client;

public final class PreviewSkinOverride {
    private static final ThreadLocal<CompatSkinTextures> CURRENT = new ThreadLocal<>();

    private PreviewSkinOverride() {
    }

    public static CompatSkinTextures get() {
        return CURRENT.get();
    }

    public static void set(CompatSkinTextures skin) {
        CURRENT.set(skin);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
