// Stand-in for the game's input helpers: which keys (SDL scancodes) the client holds down.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public static boolean isKeyDown(int scancode) { return HELD.contains(scancode); }

    public static void setKeyDown(int scancode, boolean down) {
        if (down) HELD.add(scancode);
        else HELD.remove(scancode);
    }
}
