// Stand-in for the game's TextureManager: textures by identifier, registered or loaded from assets/<ns>/<path> on the class path.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public synchronized void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    /**
     * Loads an unknown id from the class path on first use; one that is not there becomes the
     * missing texture (a magenta and black check) under that id.
     */
    public synchronized AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null) {
            texture = new DynamicTexture(id::toString, load(id));
            textures.put(id, texture);
        }
        return texture;
    }

    private static NativeImage load(Identifier id) {
        String resource = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) return NativeImage.read(in);
        } catch (IOException ex) {
            System.err.println("Failed to load texture " + id + ": " + ex.getMessage());
        }
        return missing();
    }

    private static NativeImage missing() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }
}
