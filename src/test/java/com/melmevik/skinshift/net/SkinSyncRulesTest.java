/*
 * Runs the mod's server and client handlers with no network. join makes players whose connection
 * stores each payload sent to them in sent. receive hands a payload to the server receiver
 * registered for its type, and tick fires end-of-tick handlers, after which tests read what each
 * player got. The client test instead feeds payloads straight to the client receivers. Skins are
 * seeded noise PNGs named by their SHA-256 in hex.
 */
package com.melmevik.skinshift.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmevik.skinshift.fabric.SkinShiftFabric;
import com.melmevik.skinshift.fabric.SkinShiftFabricClient;
import com.melmevik.skinshift.fabric.SkinSyncClient;
import com.melmevik.skinshift.net.SkinSyncProtocol.ClientSkinChunkPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ClientStateMetaPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ServerSkinChunkPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ServerStateMetaPayload;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.PlayerSkin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.net.Payloads;

/**
 * The rules the relay rests on, driven in-process through the receivers the Fabric entry points
 * register with the stand-in; outcomes are read from the payloads the server sends and from
 * SkinSyncClient.overrideFor.
 */
class SkinSyncRulesTest {
    private static final int CHUNK = SkinSyncProtocol.CHUNK_SIZE;
    /**
     * The payloads each player was sent, in sending order, keyed by player UUID; join creates each
     * list.
     */
    private final Map<UUID, List<CustomPacketPayload>> sent = new HashMap<>();
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() {
        // Receivers live in a static registry, so the entry points run only if the meta receiver
        // is not registered yet in this JVM.
        if (!Payloads.SERVER_RECEIVERS.containsKey(ClientStateMetaPayload.ID.id().toString())) {
            new SkinShiftFabric().onInitialize();
            new SkinShiftFabricClient().onInitializeClient();
        }
    }

    @BeforeEach
    void newServer() {
        server = new MinecraftServer();
        // Each test gets its own server object, and the mod's server-stopped handlers run on it
        // before anyone joins.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    @Test
    void serverRefusesBadUploadsAndRelaysAGoodOne() throws IOException {
        ServerPlayer alice = join("Alice");
        ServerPlayer bob = join("Bob");
        receive(bob, original());
        byte[] png = png(256, 256, 1);
        // Four uploads follow, each wrong in one way: the hash of a different image, chunk
        // boundaries shifted by a byte, a 100x100 image, and MODEL_AUTO as the model.
        upload(alice, png, sha256(png(256, 256, 2)), 1, 0);
        upload(alice, png, sha256(png), 1, 1);
        byte[] odd = png(100, 100, 3);
        upload(alice, odd, sha256(odd), 1, 0);
        upload(alice, png, sha256(png), SkinSyncProtocol.MODEL_AUTO, 0);
        tick(10);
        // After ten ticks Bob holds no state for Alice, so none of the four was announced.
        assertTrue(states(bob, alice).isEmpty());

        upload(alice, png, sha256(png), SkinSyncProtocol.MODEL_SLIM, 0);
        tick(10);
        ServerStateMetaPayload state = states(bob, alice).get(0);
        assertEquals(SkinSyncProtocol.MODEL_SLIM, state.model());
        // The state keeps the uploaded model, and the chunks Bob gets join into the exact PNG.
        // Alice is sent no state about herself.
        assertFalse(state.showCape());
        assertArrayEquals(png, relayedBytes(bob, alice));
        assertTrue(states(alice, alice).isEmpty());
    }

    @Test
    void serverReusesAStoredSkinByHash() throws IOException {
        ServerPlayer alice = join("Alice");
        ServerPlayer bob = join("Bob");
        ServerPlayer carol = join("Carol");
        receive(bob, original());
        byte[] png = png(256, 256, 4);
        upload(alice, png, sha256(png), 1, 0);
        // Carol sends meta only, with the hash, size and chunk count of Alice's upload but model 2
        // and no chunks. The server must answer from its stored copy.
        receive(carol, new ClientStateMetaPayload(2, false, 2, false, true, sha256(png), png.length, SkinSyncProtocol.chunkCount(png.length)));
        tick(10);
        assertEquals(2, states(bob, carol).get(0).model());
        assertArrayEquals(png, relayedBytes(bob, carol));
    }

    @Test
    void lateJoinerGetsEveryStateButNoneOfAPlayerWhoLeft() throws IOException {
        ServerPlayer alice = join("Alice");
        ServerPlayer bob = join("Bob");
        ServerPlayer carol = join("Carol");
        byte[] png = png(256, 256, 5);
        upload(alice, png, sha256(png), 1, 0);
        receive(bob, original());
        byte[] carolPng = png(64, 64, 6);
        upload(carol, carolPng, sha256(carolPng), 1, 0);
        // Disconnect handlers run before Carol is taken off the player list.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onDisconnect(carol.connection, server);
        server.getPlayerList().remove(carol);

        ServerPlayer dave = join("Dave");
        receive(dave, original());
        // Dave joins after all of this was sent, so what he gets is replayed: Alice's bytes and
        // Bob's original state, but nothing of Carol.
        tick(10);
        assertArrayEquals(png, relayedBytes(dave, alice));
        assertTrue(states(dave, bob).get(0).original());
        assertTrue(states(dave, carol).isEmpty());
    }

    @Test
    void clientIgnoresItsOwnEchoAndChunksOfAReplacedTransfer(@TempDir Path dir) throws IOException {
        Minecraft client = new Minecraft("Bob", dir.toFile());
        client.player = new AbstractClientPlayer(client.getGameProfile());
        UUID bob = client.getGameProfile().id();
        UUID alice = id("Alice");
        byte[] old = png(256, 256, 7);
        byte[] current = png(256, 256, 8);
        Consumer<CustomPacketPayload> toClient = payload -> Payloads.CLIENT_RECEIVERS.get(payload.type().id().toString()).accept(payload);

        // Bob's own skin echoed back must not give him an override.
        relay(toClient, bob, current, 0);
        toClient.accept(meta(alice, old));
        // Alice's meta for the current skin replaces the one for the old skin, so the old skin's
        // chunk 0 that follows must be dropped.
        toClient.accept(meta(alice, current));
        toClient.accept(new ServerSkinChunkPayload(alice, sha256(old), 0, Arrays.copyOf(old, CHUNK)));
        // Chunks 1 onward of the current skin arrive before its chunk 0, so assembly cannot depend
        // on arrival order.
        relay(toClient, alice, current, 1);
        toClient.accept(new ServerSkinChunkPayload(alice, sha256(current), 0, Arrays.copyOf(current, CHUNK)));
        client.tick();

        assertNull(SkinSyncClient.overrideFor(bob, DefaultPlayerSkin.get(bob)));
        PlayerSkin skin = SkinSyncClient.overrideFor(alice, DefaultPlayerSkin.get(alice));
        // The override's body texture is fetched from the texture manager as a DynamicTexture and
        // compared with the decoded current PNG.
        NativeImage shown = ((DynamicTexture) client.getTextureManager().getTexture(skin.body().texturePath())).getPixels();
        NativeImage expected = NativeImage.read(current);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                assertEquals(expected.getPixel(x, y), shown.getPixel(x, y));
            }
        }
        client.player = null;
    }

    private ServerPlayer join(String name) {
        UUID id = id(name);
        List<CustomPacketPayload> inbox = new ArrayList<>();
        sent.put(id, inbox);
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(id, name));
        // hasChannel answers true for every payload type, and send only appends to this player's
        // inbox.
        player.connection = new ServerGamePacketListenerImpl(null, player) {
            @Override
            public boolean hasChannel(CustomPacketPayload.Type<?> type) {
                return true;
            }

            @Override
            public void send(CustomPacketPayload payload) {
                inbox.add(payload);
            }
        };
        server.getPlayerList().add(player);
        return player;
    }

    private void receive(ServerPlayer from, CustomPacketPayload payload) {
        // Looks the receiver up by the id string of the payload's type and calls it with the
        // sender and the server.
        Payloads.SERVER_RECEIVERS.get(payload.type().id().toString()).receive(payload, from, server);
    }

    /**
     * Meta then every chunk, as the client sends them; shift moves every inner chunk boundary that
     * many bytes back (a short first chunk, a long last one, the same bytes joined).
     */
    private void upload(ServerPlayer from, byte[] png, String hash, int model, int shift) {
        int count = SkinSyncProtocol.chunkCount(png.length);
        // The meta goes first and declares the real length and the chunk count that length needs,
        // whatever the shift.
        receive(from, new ClientStateMetaPayload(2, false, model, false, false, hash, png.length, count));
        for (int i = 0; i < count; i++) {
            // With shift 1 and three chunks, the slices are [0, CHUNK-1), [CHUNK-1, 2*CHUNK-1) and
            // [2*CHUNK-1, length). With shift 0 every boundary is a multiple of CHUNK.
            int start = i == 0 ? 0 : i * CHUNK - shift;
            int end = i == count - 1 ? png.length : (i + 1) * CHUNK - shift;
            receive(from, new ClientSkinChunkPayload(hash, i, Arrays.copyOfRange(png, start, end)));
        }
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Only the end-of-tick handlers run. Tests tick ten times before looking at what was
            // relayed.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }

    private List<ServerStateMetaPayload> states(ServerPlayer recipient, ServerPlayer source) {
        // Keeps the recipient's payloads in sending order, so get(0) is the first state sent about
        // that source.
        return sent.get(recipient.getUUID()).stream().filter(p -> p instanceof ServerStateMetaPayload m && m.playerId().equals(source.getUUID()))
                .map(ServerStateMetaPayload.class::cast).toList();
    }

    private byte[] relayedBytes(ServerPlayer recipient, ServerPlayer source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sent.get(recipient.getUUID()).stream().filter(p -> p instanceof ServerSkinChunkPayload c && c.playerId().equals(source.getUUID()))
                .map(ServerSkinChunkPayload.class::cast).sorted((a, b) -> a.index() - b.index()).forEach(c -> out.writeBytes(c.data()));
        return out.toByteArray();
    }

    private static void relay(Consumer<CustomPacketPayload> toClient, UUID source, byte[] png, int firstChunk) {
        // Starting past chunk 0 sends no meta, only the remaining chunks.
        if (firstChunk == 0) {
            toClient.accept(meta(source, png));
        }
        for (int i = firstChunk; i < SkinSyncProtocol.chunkCount(png.length); i++) {
            // Chunk i covers bytes i*CHUNK up to (i+1)*CHUNK, cut off at the end of the PNG.
            toClient.accept(new ServerSkinChunkPayload(source, sha256(png), i, Arrays.copyOfRange(png, i * CHUNK, Math.min(png.length, (i + 1) * CHUNK))));
        }
    }

    private static ServerStateMetaPayload meta(UUID source, byte[] png) {
        return new ServerStateMetaPayload(2, source, false, 1, true, true, sha256(png), png.length, SkinSyncProtocol.chunkCount(png.length));
    }

    private static ClientStateMetaPayload original() {
        // Declares the original skin, with an empty hash, zero size and zero chunks.
        return new ClientStateMetaPayload(2, true, 1, true, true, "", 0, 0);
    }

    private static UUID id(String name) {
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so a name yields the same id
        // on every call.
        return UUID.nameUUIDFromBytes(("standin:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opaque noise, so a 256x256 image takes several chunks.
     */
    static byte[] png(int width, int height, long seed) throws IOException {
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Alpha is forced to 0xFF and each colour comes from a Random seeded with seed, so
                // a seed always draws the same image.
                image.setRGB(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() writes lowercase hex, 64 characters for a SHA-256 digest. The checked
            // exception from getInstance is rethrown unchecked.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
