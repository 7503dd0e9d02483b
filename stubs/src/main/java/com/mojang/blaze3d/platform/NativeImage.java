// Stand-in for the game's NativeImage: an ARGB pixel image read from and written to PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    static {
        ImageIO.setUseCache(false);
    }

    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        // Java zeroes new arrays, so a cleared and an uncleared image both start transparent.
        this.pixels = new int[width * height];
    }

    /**
     * Reads a PNG, and only a PNG: anything else is refused as the game refuses it.
     */
    public static NativeImage read(InputStream in) throws IOException {
        return read(in.readAllBytes());
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length)) {
            throw new IOException("Bad PNG signature");
        }
        BufferedImage decoded;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (RuntimeException ex) {
            throw new IOException("Could not decode PNG", ex);
        }
        if (decoded == null) throw new IOException("Could not decode PNG");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels(), 0, width);
        if (!ImageIO.write(out, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        // Pixels live in a Java array here, so close only drops the array. The game's NativeImage
        // frees native memory at this point.
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("image used after close");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return x + y * width;
    }
}
