package com.melmevik.skinshift.client;

import net.minecraft.class_2960;

public record CompatSkinTextures(class_2960 texture, String textureUrl, class_2960 capeTexture, class_2960 elytraTexture,
        Model model, boolean secure) {
    /**
     * Any model value other than SLIM, null included, makes the preview use the wide model.
     */
    public enum Model {
        WIDE,
        SLIM
    }
}
