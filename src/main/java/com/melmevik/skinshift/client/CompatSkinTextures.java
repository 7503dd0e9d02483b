/*
 * Immutable bundle of one skin's textures, texture URL, model type and secure flag.
 */
package com.melmevik.skinshift.client;

import net.minecraft.resources.Identifier;

public record CompatSkinTextures(Identifier texture, String textureUrl, Identifier capeTexture, Identifier elytraTexture,
        Model model, boolean secure) {
    public enum Model {
        WIDE,
        SLIM
    }
}
