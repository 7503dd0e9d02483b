// Stand-in for the game's one-line text field: typing, deleting, cursor keys, a length limit, a hint and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    /**
     * The game's EditBox checks GLFW key codes (backspace 259, delete 261, right 262, left 263,
     * home 268, end 269), not these numbers.
     */
    private static final int BACKSPACE = 42, DELETE = 76, RIGHT = 79, LEFT = 80, HOME = 74, END = 77;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String limited = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = limited.length();
        changed(limited);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            cursor = Math.min(cursor, maxLength);
            changed(value.substring(0, maxLength));
        }
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    private void changed(String newValue) {
        boolean differs = !newValue.equals(value);
        value = newValue;
        cursor = Math.max(0, Math.min(cursor, value.length()));
        if (differs && responder != null) responder.accept(value);
    }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        changed(next);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The game also rejects the section sign and runs the field's text filter; this stub drops
        // only control characters.
        if (!isFocused() || !active || Character.isISOControl(event.codepoint())) return false;
        insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) return false;
        // Unlike the game's field, there is no selection, clipboard, word jump or select-all here:
        // only these six keys do anything.
        switch (event.key()) {
            case BACKSPACE -> {
                if (cursor > 0) {
                    int from = value.offsetByCodePoints(cursor, -1);
                    String next = value.substring(0, from) + value.substring(cursor);
                    cursor = from;
                    changed(next);
                }
            }
            case DELETE -> {
                if (cursor < value.length()) {
                    changed(value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1)));
                }
            }
            case LEFT -> cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
            case RIGHT -> cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor;
            case HOME -> cursor = 0;
            case END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click inside puts the cursor at the clicked character. */
    @Override
    protected void onClick(MouseButtonEvent event, boolean doubled) {
        int offset = (int) Math.floor(event.x()) - textX();
        scrollToCursor();
        cursor = displayPos + font.plainSubstrByWidth(value.substring(displayPos), Math.max(0, offset)).length();
    }

    private int textX() { return bordered ? getX() + 4 : getX(); }

    private int textY() { return bordered ? getY() + (height - 8) / 2 : getY(); }

    private int innerWidth() { return bordered ? width - 8 : width; }

    /** Moves the first shown character so the cursor stays within the field. */
    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursor < displayPos) displayPos = cursor;
        while (displayPos < cursor && font.width(value.substring(displayPos, cursor)) > innerWidth()) displayPos++;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        scrollToCursor();
        if (value.isEmpty() && !isFocused() && hint != null) {
            graphics.text(font, hint, textX(), textY(), 0xFF808080, false);
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        graphics.text(font, Component.literal(shown), textX(), textY(), active ? 0xFFE0E0E0 : 0xFF707070, false);
        if (isFocused()) {
            int cursorX = textX() + font.width(value.substring(displayPos, cursor));
            graphics.fill(cursorX, textY() - 1, cursorX + 1, textY() + font.lineHeight, 0xFFD0D0D0);
        }
    }
}
