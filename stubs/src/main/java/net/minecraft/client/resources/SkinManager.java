// Stand-in for the game's skin manager: downloads the local profile's skin (the --skin URL) into a texture; other profiles get the default skin.
package net.minecraft.client.resources;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class SkinManager {
    private final GameProfile localProfile;
    private volatile PlayerSkin localSkin;

    public SkinManager(GameProfile localProfile) {
        this.localProfile = localProfile;
    }

    /**
     * Starts the download of the local profile's skin; once it is read, the texture is registered on the client
     * thread and the profile's skin names it. Until then (or when it fails) the profile has the default skin.
     */
    public void download(Minecraft minecraft, String url) {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build();
        client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((response, error) -> {
            if (error != null || response.statusCode() / 100 != 2) {
                System.err.println("Skin download failed: " + url + ": " + (error != null ? error : "HTTP " + response.statusCode()));
                return;
            }
            minecraft.execute(() -> {
                try {
                    NativeImage image = NativeImage.read(response.body());
                    Identifier id = Identifier.fromNamespaceAndPath("minecraft", "skins/" + sha1(url));
                    minecraft.getTextureManager().register(id, new DynamicTexture(() -> "skin " + url, image));
                    localSkin = new PlayerSkin(new ClientAsset.DownloadedTexture(id, url), null, null, PlayerModelType.WIDE, false);
                } catch (Exception ex) {
                    System.err.println("Skin download failed: " + url + ": " + ex);
                }
            });
        });
    }

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        PlayerSkin skin = profile.id().equals(localProfile.id()) ? localSkin : null;
        return skin != null ? skin : DefaultPlayerSkin.get(profile.id());
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
