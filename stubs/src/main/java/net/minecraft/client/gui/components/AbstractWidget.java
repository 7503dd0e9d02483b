// Stand-in for the game's base GUI widget: a rectangle with a message that draws itself and takes input.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private final Component message;
    private boolean focused;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (visible) extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

    /** A left click (button 1) on an active widget; the widget keeps the rest of the press. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // The stub takes button 1 as the left button, where the game checks GLFW's 0, and it plays
        // no click sound, unlike the game.
        if (!active || !visible || event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubled);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { return event.button() == 1; }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (event.button() != 1) return false;
        onDrag(event, deltaX, deltaY);
        return true;
    }

    protected void onClick(MouseButtonEvent event, boolean doubled) {
    }

    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setRectangle(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public Component getMessage() { return message; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    protected boolean isHovered(int mouseX, int mouseY) { return isMouseOver(mouseX, mouseY); }
}
