// Stand-in for the game's client-side player: the local player or another player on the server, with the skin the game gives it.
package net.minecraft.client.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer {
    private final GameProfile profile;

    public AbstractClientPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public UUID getUUID() { return profile.id(); }

    public Component getName() { return Component.literal(profile.name()); }

    public GameProfile getGameProfile() { return profile; }

    /** The skin the game knows for this player's profile. */
    public PlayerSkin getSkin() {
        return Minecraft.getInstance().getSkinManager().getInsecureSkin(profile);
    }
}
