// Stand-in for the game's GuiGraphicsExtractor: draws GUI coordinates (through the pose and the GUI scale) into an image.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final NativeImage target;
    private final int guiScale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Each entry is a clip rectangle in image pixels: x1, y1, x2, y2 (exclusive). */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private TextureManager textures;

    public GuiGraphicsExtractor(NativeImage target, int guiScale) {
        this(target, guiScale, null);
    }

    /**
     * With a null texture manager, the game's one is taken when the first texture is drawn.
     */
    public GuiGraphicsExtractor(NativeImage target, int guiScale, TextureManager textures) {
        this.target = target;
        this.guiScale = guiScale;
        this.textures = textures;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        float[] r = toPixels(x1, y1, x2, y2);
        int[] clip = clip(r);
        for (int y = clip[1]; y < clip[3]; y++) {
            for (int x = clip[0]; x < clip[2]; x++) blend(x, y, color);
        }
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) drawText(font, text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        drawText(font, text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void blit(RenderPipelines pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /**
     * Draws the region (u, v, uWidth, vHeight) of a texture whose full size counts as textureWidth
     * x textureHeight, stretched to (x, y, width, height). A negative uWidth or vHeight samples
     * backwards from u or v, mirroring the region.
     */
    public void blit(RenderPipelines pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        if (textures == null) textures = Minecraft.getInstance().getTextureManager();
        AbstractTexture source = textures.getTexture(texture);
        NativeImage image = source instanceof DynamicTexture dynamic ? dynamic.getPixels() : null;
        if (image == null) {
            // A texture with no pixels to read draws as the missing texture.
            blitMissing(x, y, width, height);
            return;
        }
        float[] r = toPixels(x, y, x + width, y + height);
        int[] clip = clip(r);
        for (int py = clip[1]; py < clip[3]; py++) {
            float fy = (py + 0.5F - r[1]) / (r[3] - r[1]);
            int ty = (int) Math.floor((v + fy * vHeight) / textureHeight * image.getHeight());
            if (ty < 0 || ty >= image.getHeight()) continue;
            for (int px = clip[0]; px < clip[2]; px++) {
                float fx = (px + 0.5F - r[0]) / (r[2] - r[0]);
                int tx = (int) Math.floor((u + fx * uWidth) / textureWidth * image.getWidth());
                if (tx >= 0 && tx < image.getWidth()) blend(px, py, image.getPixel(tx, ty));
            }
        }
    }

    /**
     * Clips later drawing to the rectangle (through the pose), inside any clip already set.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(clip(toPixels(x1, y1, x2, y2)));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    private void drawText(Font font, String text, int x, int y, int color) {
        int w = Font.ADVANCE - 1;
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            boolean[] mask = font.glyph(codePoint);
            for (int p = 0; p < mask.length; p++) {
                if (mask[p]) fill(cx + p % w, y + p / w, cx + p % w + 1, y + p / w + 1, color);
            }
            cx += Font.ADVANCE;
        }
    }

    private void blitMissing(int x, int y, int width, int height) {
        int halfW = width / 2;
        int halfH = height / 2;
        fill(x, y, x + halfW, y + halfH, 0xFFF800F8);
        fill(x + halfW, y, x + width, y + halfH, 0xFF000000);
        fill(x, y + halfH, x + halfW, y + height, 0xFF000000);
        fill(x + halfW, y + halfH, x + width, y + height, 0xFFF800F8);
    }

    /**
     * The rectangle's corners through the pose and the GUI scale, ordered: x1, y1, x2, y2 in
     * image pixels (not rounded).
     */
    private float[] toPixels(float x1, float y1, float x2, float y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f()).mul(guiScale);
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f()).mul(guiScale);
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    /**
     * The pixels the rectangle covers, its edges rounded, cut to the image and the scissor.
     */
    private int[] clip(float[] r) {
        int[] c = {Math.round(r[0]), Math.round(r[1]), Math.round(r[2]), Math.round(r[3])};
        int[] limit = scissors.isEmpty() ? new int[] {0, 0, target.getWidth(), target.getHeight()} : scissors.peek();
        c[0] = Math.max(c[0], limit[0]);
        c[1] = Math.max(c[1], limit[1]);
        c[2] = Math.max(c[0], Math.min(c[2], limit[2]));
        c[3] = Math.max(c[1], Math.min(c[3], limit[3]));
        return c;
    }

    /**
     * Source-over blending of one ARGB colour onto the image.
     */
    private void blend(int x, int y, int color) {
        int sa = color >>> 24;
        if (sa == 0) return;
        if (sa == 255) {
            target.setPixel(x, y, color);
            return;
        }
        int dst = target.getPixel(x, y);
        int da = dst >>> 24;
        int outA = sa + da * (255 - sa) / 255;
        int result = outA << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int sc = color >> shift & 0xFF;
            int dc = dst >> shift & 0xFF;
            result |= (sc * sa + dc * da * (255 - sa) / 255) / outA << shift;
        }
        target.setPixel(x, y, result);
    }
}
