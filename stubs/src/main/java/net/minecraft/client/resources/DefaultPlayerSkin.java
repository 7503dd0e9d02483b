// Stand-in for the game's DefaultPlayerSkin: the skin of a player who has none of their own.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    // The stand-in ships one default skin (assets/minecraft/textures/entity/player/wide/steve.png), so every id gets it.
    private static final PlayerSkin DEFAULT = new PlayerSkin(
            new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve"),
                    Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")),
            null, null, PlayerModelType.WIDE, true);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT;
    }
}
