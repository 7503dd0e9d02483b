// Stand-in for the game's ClientAsset: names of client textures (a resource, or one downloaded from a URL).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture {
        Identifier id();

        /** The name the texture is registered under with the texture manager. */
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }

    record DownloadedTexture(Identifier texturePath, String url) implements Texture {
        @Override
        public Identifier id() {
            return texturePath;
        }
    }
}
