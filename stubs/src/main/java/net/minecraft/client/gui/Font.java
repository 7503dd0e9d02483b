// Stand-in for the game's Font: a fixed-width bitmap font, each glyph 6 GUI units wide and 9 high.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class Font {
    static final int ADVANCE = 6;
    /** Glyph masks are a row taller than the line so that descenders fit. */
    static final int GLYPH_HEIGHT = 10;
    public final int lineHeight = 9;
    private final Map<Integer, boolean[]> glyphs = new HashMap<>();

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /**
     * The longest start of the text that is at most maxWidth wide.
     */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /**
     * The glyph's pixels, row by row in a cell ADVANCE - 1 wide and GLYPH_HEIGHT high, drawn once
     * from the JDK's monospaced font without antialiasing; a box where that cannot be had.
     */
    synchronized boolean[] glyph(int codePoint) {
        return glyphs.computeIfAbsent(codePoint, Font::render);
    }

    private static boolean[] render(int codePoint) {
        int w = ADVANCE - 1;
        boolean[] mask = new boolean[w * GLYPH_HEIGHT];
        if (Character.isWhitespace(codePoint)) return mask;
        try {
            BufferedImage image = new BufferedImage(w, GLYPH_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
            g.setColor(Color.WHITE);
            g.drawString(new String(Character.toChars(codePoint)), 0, 8);
            g.dispose();
            for (int i = 0; i < mask.length; i++) mask[i] = (image.getRGB(i % w, i / w) >>> 24) >= 128;
        } catch (RuntimeException | LinkageError | java.awt.AWTError ex) {
            for (int i = 0; i < mask.length; i++) {
                int x = i % w;
                int y = i / w;
                mask[i] = y >= 1 && y <= 7 && (x == 0 || x == w - 1 || y == 1 || y == 7);
            }
        }
        return mask;
    }
}
