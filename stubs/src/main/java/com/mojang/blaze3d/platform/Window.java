// Stand-in for the game window: a fixed size in pixels and a GUI scale, with no native window behind it.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }

    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    /** No SDL window exists, so native calls get no parent window. */
    public long handle() { return 0L; }
}
