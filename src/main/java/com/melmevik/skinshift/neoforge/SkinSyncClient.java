/*
 * Runs the client half of skin syncing. Each tick it resets on a new connection, starts an upload
 * when the library revision changes, and streams PNG chunks after a meta packet, eight per tick at
 * most. An original skin without local bytes is announced alone, downloaded off-thread, and sent
 * later if the revision is still current. Server metas open one IncomingTransfer per player;
 * matching chunks fill it, and a complete, hash-checked PNG becomes a runtime texture in REMOTE.
 * overrideFor reads REMOTE to build another player's PlayerSkin, or returns null to keep vanilla.
 */
package com.melmevik.skinshift.neoforge;

import com.melmevik.skinshift.client.SkinLibrary;
import com.melmevik.skinshift.client.SkinModel;
import com.melmevik.skinshift.net.SkinSyncProtocol;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SkinSyncClient {
    /**
     * Upload throttle: 8 × 65536 = 524288 bytes per tick at most.
     */
    private static final int OUTBOUND_CHUNKS_PER_TICK = 8;
    /**
     * Shared client for original-skin downloads. Redirect.NORMAL follows redirects except from
     * https to http, and each request sets its own 15-second timeout on top of this 10-second
     * connect limit.
     */
    private static final HttpClient ORIGINAL_HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Skin state per remote player as last accepted from a meta or a completed transfer; a
     * non-null texture here must be released when the entry is replaced or cleared.
     */
    private static final Map<UUID, RemoteState> REMOTE = new HashMap<>();
    /**
     * Holds one transfer per player; a new PNG meta for that player replaces it and drops any
     * chunks already gathered.
     */
    private static final Map<UUID, IncomingTransfer> INCOMING = new HashMap<>();
    /**
     * Downloaded original PNGs keyed by URL. clearRemoteTextures leaves it alone, so a later
     * revision naming the same URL is sent at once without downloading.
     */
    private static final Map<String, byte[]> ORIGINAL_CACHE = new HashMap<>();

    /**
     * Library revision last handled. Long.MIN_VALUE forces an upload on the next tick, because
     * beginUpload runs whenever the current revision differs.
     */
    private static long lastSentRevision = Long.MIN_VALUE;
    /**
     * Revision and URL of the download in flight; they stop a second download of the same pair and
     * are reset when that download finishes.
     */
    private static long pendingOriginalRevision = Long.MIN_VALUE;
    private static String pendingOriginalUrl = "";
    /**
     * Chunk stream being sent, or null; a new upload replaces it, abandoning any half-sent
     * transfer.
     */
    private static OutgoingTransfer outgoing;
    private static boolean joined;
    /**
     * Last seen connection object, compared by identity; any different value, including null after
     * a disconnect, counts as a new session.
     */
    private static Object connectionMarker;

    private SkinSyncClient() {
    }

    /**
     * Returns null to mean no override. A received texture takes precedence over the original
     * flag. An original state reuses vanilla's body and secure flag but applies the sender's model
     * and cape choice.
     */
    public static PlayerSkin overrideFor(UUID playerId, PlayerSkin vanilla) {
        if (playerId == null || vanilla == null) {
            return null;
        }

        RemoteState state = REMOTE.get(playerId);
        if (state == null) {
            return null;
        }

        ClientAsset.Texture body;
        boolean secure;
        if (state.texture != null) {
            // The same Identifier serves as both id and texture path of the asset, and such a
            // runtime texture is never marked secure.
            body = new ClientAsset.ResourceTexture(state.texture, state.texture);
            secure = false;
        } else if (state.original) {
            body = vanilla.body();
            secure = vanilla.secure();
        } else {
            return null;
        }

        PlayerModelType model;
        // MODEL_AUTO defers to vanilla's model. Of the other values, only MODEL_SLIM maps to SLIM,
        // and everything else maps to WIDE.
        if (state.model == SkinSyncProtocol.MODEL_AUTO) {
            model = vanilla.model();
        } else {
            model = state.model == SkinSyncProtocol.MODEL_SLIM ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        }

        // When showCape is false, both cape and elytra are passed as null, so hiding the cape
        // hides the elytra texture too.
        return new PlayerSkin(
                body,
                state.showCape ? vanilla.cape() : null,
                state.showCape ? vanilla.elytra() : null,
                model,
                secure
        );
    }

    /**
     * Order matters: a connection change wipes state first, then the channel check, then a
     * possible new upload, then chunk pumping.
     */
    public static void tick(Minecraft client) {
        Object handler = client.getConnection();
        boolean connected = client.player != null && handler != null;
        // hasChannel is false when the server lacks the optional payload, and then nothing is sent
        // at all.
        boolean channel = connected
                && client.getConnection().hasChannel(SkinSyncProtocol.ClientStateMetaPayload.ID);

        // A reconnect yields a new handler object, so textures received from the previous server
        // are released here.
        if (handler != connectionMarker) {
            connectionMarker = handler;
            joined = false;
            lastSentRevision = Long.MIN_VALUE;
            pendingOriginalRevision = Long.MIN_VALUE;
            pendingOriginalUrl = "";
            outgoing = null;
            clearRemoteTextures(client);
        }

        // Clearing joined makes the reset below run again once the channel appears, so the current
        // skin is uploaded afresh.
        if (!channel) {
            joined = false;
            return;
        }

        // First tick with the channel gets the same reset as a new connection; lastSentRevision at
        // MIN_VALUE makes the lines below start an upload.
        if (!joined) {
            joined = true;
            lastSentRevision = Long.MIN_VALUE;
            pendingOriginalRevision = Long.MIN_VALUE;
            pendingOriginalUrl = "";
            outgoing = null;
            clearRemoteTextures(client);
        }

        SkinLibrary library = SkinLibrary.get();
        long revision = library.syncRevision();
        if (revision != lastSentRevision) {
            beginUpload(library, revision);
        }

        if (outgoing == null) {
            return;
        }

        // A 150000-byte skin has 3 chunks and leaves entirely within the first tick; larger skins
        // spread over later ticks, 8 chunks at a time.
        for (int i = 0; i < OUTBOUND_CHUNKS_PER_TICK; i++) {
            SkinSyncProtocol.ClientSkinChunkPayload payload = outgoing.nextPayload();
            if (payload == null) {
                outgoing = null;
                break;
            }
            ClientPacketDistributor.sendToServer(payload);
            // Checked after sending so outgoing is cleared as soon as the last chunk leaves, not
            // one loop pass or tick later.
            if (outgoing.done()) {
                outgoing = null;
                break;
            }
        }
    }

    /**
     * lastSentRevision is set before any send, so an early return or an exception below still
     * marks this revision as handled.
     */
    private static void beginUpload(SkinLibrary library, long revision) {
        try {
            SkinLibrary.SyncSnapshot snapshot = library.exportSyncSnapshot();
            lastSentRevision = revision;
            outgoing = null;

            // Original skin: the library's own bytes come first, then the per-URL cache. Only when
            // neither is usable is the original flag sent alone and a download started.
            if (snapshot.original()) {
                byte[] immediate = snapshot.pngBytes();
                if (validOutboundBytes(immediate)) {
                    sendPngSnapshot(snapshot, immediate);
                    return;
                }

                String url = snapshot.originalTextureUrl();
                if (url != null && !url.isBlank()) {
                    byte[] cached = ORIGINAL_CACHE.get(url);
                    if (validOutboundBytes(cached)) {
                        sendPngSnapshot(snapshot, cached);
                        return;
                    }
                }

                // Announces the original skin with an empty hash and zero sizes, so no chunks
                // follow this meta.
                ClientPacketDistributor.sendToServer(new SkinSyncProtocol.ClientStateMetaPayload(
                        SkinSyncProtocol.PROTOCOL_VERSION,
                        true,
                        effectiveModelCode(snapshot),
                        true,
                        snapshot.showCape(),
                        "",
                        0,
                        0
                ));
                if (url != null && !url.isBlank()) {
                    requestOriginalSnapshot(snapshot, revision, url);
                }
                return;
            }

            byte[] bytes = snapshot.pngBytes();
            if (!validOutboundBytes(bytes)) {
                return;
            }
            sendPngSnapshot(snapshot, bytes);
        } catch (Exception ignored) {
            // Give up on this revision instead of retrying every tick.
            lastSentRevision = revision;
            outgoing = null;
        }
    }

    private static void requestOriginalSnapshot(SkinLibrary.SyncSnapshot snapshot,
                                                long revision,
                                                String url) {
        // Skips a second download while one for the same revision and URL is still pending.
        if (pendingOriginalRevision == revision && url.equals(pendingOriginalUrl)) {
            return;
        }
        pendingOriginalRevision = revision;
        pendingOriginalUrl = url;

        // The download runs on the common pool; everything that reads or writes static state is
        // posted back to the client thread through client.execute.
        CompletableFuture.runAsync(() -> {
            byte[] bytes = downloadOriginal(url);
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> {
                // Clears the pending marker only if no newer request has replaced it in the
                // meantime.
                if (pendingOriginalRevision == revision && url.equals(pendingOriginalUrl)) {
                    pendingOriginalRevision = Long.MIN_VALUE;
                    pendingOriginalUrl = "";
                }
                // The bytes are dropped if the download failed or the session or channel is gone
                // by the time it completes.
                if (!validOutboundBytes(bytes) || !joined || client.player == null
                        || client.getConnection() == null
                        || !client.getConnection().hasChannel(SkinSyncProtocol.ClientStateMetaPayload.ID)) {
                    return;
                }

                SkinLibrary library = SkinLibrary.get();
                // A newer revision, or a switch away from the original skin, makes this download
                // stale; the cache is filled only after these checks pass.
                if (library.syncRevision() != revision || !library.isOriginalActive()) {
                    return;
                }
                ORIGINAL_CACHE.put(url, bytes);
                sendPngSnapshot(snapshot, bytes);
            });
        });
    }

    /**
     * Returns null on a bad URI, a scheme other than http or https, a non-2xx status, an announced
     * or actual size over MAX_SKIN_BYTES, or any I/O error.
     */
    private static byte[] downloadOriginal(String value) {
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null
                    || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return null;
            }

            HttpRequest request = HttpRequest.newBuilder(uri)
                    .GET()
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "SkinShift/1.0.1")
                    .build();
            HttpResponse<InputStream> response = ORIGINAL_HTTP.send(
                    request,
                    HttpResponse.BodyHandlers.ofInputStream()
            );
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                if (response.body() != null) {
                    response.body().close();
                }
                return null;
            }

            // Content-Length is only a first filter and is -1 when absent; the loop below still
            // counts the real bytes.
            long announced = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (announced > SkinSyncProtocol.MAX_SKIN_BYTES) {
                if (response.body() != null) {
                    response.body().close();
                }
                return null;
            }

            try (InputStream in = response.body();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int total = 0;
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // read returns -1 at end of stream; a zero-length read adds nothing and is
                    // skipped.
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    // The limit is checked before writing, so bytes past MAX_SKIN_BYTES are never
                    // kept.
                    if (total > SkinSyncProtocol.MAX_SKIN_BYTES) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same size rule receiveMeta applies on arrival: non-null, non-empty and at most
     * MAX_SKIN_BYTES.
     */
    private static boolean validOutboundBytes(byte[] bytes) {
        return bytes != null
                && bytes.length > 0
                && bytes.length <= SkinSyncProtocol.MAX_SKIN_BYTES;
    }

    /**
     * The meta carries the hash, size and chunk count and goes out before any chunk. The queued
     * transfer is then streamed by tick in index order.
     */
    private static void sendPngSnapshot(SkinLibrary.SyncSnapshot snapshot, byte[] bytes) {
        if (!validOutboundBytes(bytes)) {
            return;
        }
        String hash = sha256Hex(bytes);
        int model = effectiveModelCode(snapshot);
        ClientPacketDistributor.sendToServer(new SkinSyncProtocol.ClientStateMetaPayload(
                SkinSyncProtocol.PROTOCOL_VERSION,
                false,
                model,
                snapshot.transparency(),
                snapshot.showCape(),
                hash,
                bytes.length,
                SkinSyncProtocol.chunkCount(bytes.length)
        ));
        outgoing = new OutgoingTransfer(hash, bytes);
    }

    /**
     * An explicit SLIM or CLASSIC choice wins; otherwise the effective slim flag decides.
     * MODEL_AUTO is never returned, which matters because receiveMeta rejects it for PNG metas.
     */
    private static int effectiveModelCode(SkinLibrary.SyncSnapshot snapshot) {
        if (snapshot.selectedModel() == SkinModel.SLIM) {
            return SkinSyncProtocol.MODEL_SLIM;
        }
        if (snapshot.selectedModel() == SkinModel.CLASSIC) {
            return SkinSyncProtocol.MODEL_CLASSIC;
        }
        return snapshot.effectiveSlim() ? SkinSyncProtocol.MODEL_SLIM : SkinSyncProtocol.MODEL_CLASSIC;
    }

    /**
     * Handler entry registered for the payload; the context is not used.
     */
    public static void receiveMeta(SkinSyncProtocol.ServerStateMetaPayload payload,
                                   IPayloadContext context) {
        receiveMeta(payload);
    }

    private static void receiveMeta(SkinSyncProtocol.ServerStateMetaPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Drops metas from another protocol version, without a player, or with a model outside
        // MODEL_AUTO to MODEL_SLIM. Metas about the local player are ignored too.
        if (payload.protocol() != SkinSyncProtocol.PROTOCOL_VERSION
                || payload.playerId() == null || !validModel(payload.model())) {
            return;
        }
        if (client.player != null && payload.playerId().equals(client.player.getUUID())) {
            return;
        }

        // Original: any partial download for this player is dropped, and the new state has no
        // texture, so replaceRemote releases the old one.
        if (payload.original()) {
            INCOMING.remove(payload.playerId());
            replaceRemote(payload.playerId(), new RemoteState(true, payload.model(), payload.showCape(), null));
            return;
        }

        // A PNG meta needs a concrete model, a size within limits, a chunk count equal to
        // chunkCount of that size, and a 64-digit hex hash. Otherwise earlier state is left
        // untouched.
        if (payload.model() == SkinSyncProtocol.MODEL_AUTO
                || payload.totalBytes() <= 0
                || payload.totalBytes() > SkinSyncProtocol.MAX_SKIN_BYTES
                || payload.chunks() != SkinSyncProtocol.chunkCount(payload.totalBytes())
                || !validHash(payload.hash())) {
            return;
        }
        // The hash is lowercased to match sha256Hex output. REMOTE keeps the old skin until every
        // chunk has arrived.
        INCOMING.put(payload.playerId(), new IncomingTransfer(
                payload.hash().toLowerCase(Locale.ROOT),
                payload.model(),
                payload.transparency(),
                payload.showCape(),
                payload.totalBytes(),
                payload.chunks()
        ));
    }

    public static void receiveChunk(SkinSyncProtocol.ServerSkinChunkPayload payload,
                                    IPayloadContext context) {
        receiveChunk(payload);
    }

    /**
     * Chunks are taken only for a player with an open transfer and the same hash, so chunks of a
     * replaced transfer are dropped.
     */
    private static void receiveChunk(SkinSyncProtocol.ServerSkinChunkPayload payload) {
        IncomingTransfer transfer = INCOMING.get(payload.playerId());
        if (transfer == null || !transfer.hash.equalsIgnoreCase(payload.hash())) {
            return;
        }
        // A rejected chunk leaves the transfer open; only the chunk that completes it goes
        // further.
        if (!transfer.accept(payload.index(), payload.data()) || !transfer.complete()) {
            return;
        }

        // The transfer is removed before the hash check, so a mismatch discards the whole upload
        // instead of waiting for more chunks.
        INCOMING.remove(payload.playerId());
        byte[] bytes = transfer.join();
        if (bytes == null || !transfer.hash.equalsIgnoreCase(sha256Hex(bytes))) {
            return;
        }

        NativeImage image = null;
        try {
            image = SkinLibrary.decodeSyncImage(bytes, transfer.transparency);
            // The name uses the first 12 hex digits of the dashless UUID; for example,
            // 123e4567-e89b-12d3-... gives skinshift_sync_123e4567e89b.
            String prefix = "skinshift_sync_"
                    + payload.playerId().toString().replace("-", "").substring(0, 12);
            DynamicTexture texture = new DynamicTexture(() -> prefix, image);
            // Once DynamicTexture holds the image, the local is cleared so the catch block does
            // not close the image a second time.
            image = null;
            Identifier id = SkinLibrary.registerRuntimeTexture(prefix, texture);
            // replaceRemote releases the previous texture only when its Identifier differs from
            // this one.
            replaceRemote(payload.playerId(), new RemoteState(false, transfer.model, transfer.showCape, id));
        } catch (Exception ignored) {
            if (image != null) {
                image.close();
            }
        }
    }

    private static void replaceRemote(UUID playerId, RemoteState replacement) {
        Minecraft client = Minecraft.getInstance();
        RemoteState previous = REMOTE.put(playerId, replacement);
        if (previous != null && previous.texture != null
                && !previous.texture.equals(replacement.texture)) {
            client.getTextureManager().release(previous.texture);
        }
    }

    /**
     * Releases every remote texture and drops all remote and in-progress state; ORIGINAL_CACHE is
     * kept.
     */
    private static void clearRemoteTextures(Minecraft client) {
        for (RemoteState state : REMOTE.values()) {
            if (state.texture != null) {
                client.getTextureManager().release(state.texture);
            }
        }
        REMOTE.clear();
        INCOMING.clear();
    }

    private static boolean validModel(int model) {
        return model >= SkinSyncProtocol.MODEL_AUTO && model <= SkinSyncProtocol.MODEL_SLIM;
    }

    /**
     * Accepts exactly 64 hex digits in either case, the length of a SHA-256 digest in hex.
     */
    private static boolean validHash(String hash) {
        if (hash == null || hash.length() != 64) {
            return false;
        }
        for (int i = 0; i < hash.length(); i++) {
            char c = Character.toLowerCase(hash.charAt(i));
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
        }
        return true;
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(64);
            for (byte value : digest) {
                // Two lowercase digits per byte, high nibble first; the shift and mask handle
                // negative bytes, so (byte) 0xA3 yields a then 3.
                out.append(Character.forDigit((value >>> 4) & 0x0F, 16));
                out.append(Character.forDigit(value & 0x0F, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * original with a null texture means vanilla's body is used; a non-null texture was registered
     * for this player and is released by replaceRemote or clearRemoteTextures.
     */
    private record RemoteState(boolean original,
                               int model,
                               boolean showCape,
                               Identifier texture) {
    }

    /**
     * Hands out fixed CHUNK_SIZE (65536-byte) slices in index order. Only the last slice may be shorter.
     */
    private static final class OutgoingTransfer {
        private final String hash;
        private final byte[] bytes;
        /**
         * Index of the next chunk to hand out; the transfer is done once it reaches chunkCount of
         * the byte length.
         */
        private int nextIndex;

        private OutgoingTransfer(String hash, byte[] bytes) {
            this.hash = hash;
            this.bytes = bytes;
        }

        private SkinSyncProtocol.ClientSkinChunkPayload nextPayload() {
            if (done()) {
                return null;
            }
            int index = nextIndex++;
            // Example: index 2 starts at offset 131072.
            int offset = index * SkinSyncProtocol.CHUNK_SIZE;
            // The last chunk takes the remainder, the same length IncomingTransfer.accept expects
            // on the other side.
            int length = Math.min(SkinSyncProtocol.CHUNK_SIZE, bytes.length - offset);
            return new SkinSyncProtocol.ClientSkinChunkPayload(
                    hash,
                    index,
                    Arrays.copyOfRange(bytes, offset, offset + length)
            );
        }

        private boolean done() {
            return nextIndex >= SkinSyncProtocol.chunkCount(bytes.length);
        }
    }

    /**
     * Collects one player's upload by chunk index; it is complete once every slot is filled and
     * the byte total matches.
     */
    private static final class IncomingTransfer {
        private final String hash;
        private final int model;
        private final boolean transparency;
        private final boolean showCape;
        private final int totalBytes;
        private final byte[][] chunks;
        private int receivedBytes;
        private int receivedChunks;

        private IncomingTransfer(String hash,
                                 int model,
                                 boolean transparency,
                                 boolean showCape,
                                 int totalBytes,
                                 int chunkCount) {
            this.hash = hash;
            this.model = model;
            this.transparency = transparency;
            this.showCape = showCape;
            this.totalBytes = totalBytes;
            this.chunks = new byte[chunkCount][];
        }

        /**
         * Rejects out-of-range indexes, empty or oversized data and duplicate indexes before
         * changing anything.
         */
        private boolean accept(int index, byte[] data) {
            if (index < 0 || index >= chunks.length || data == null || data.length == 0
                    || data.length > SkinSyncProtocol.CHUNK_SIZE || chunks[index] != null) {
                return false;
            }
            // The last chunk carries the remainder: 150000 bytes over three chunks gives 65536,
            // 65536 and 18928.
            int expectedLength = index == chunks.length - 1
                    ? totalBytes - ((chunks.length - 1) * SkinSyncProtocol.CHUNK_SIZE)
                    : SkinSyncProtocol.CHUNK_SIZE;
            if (data.length != expectedLength) {
                return false;
            }
            // The data is copied so later changes to the payload's array cannot alter a stored
            // chunk.
            chunks[index] = Arrays.copyOf(data, data.length);
            receivedBytes += data.length;
            receivedChunks++;
            return receivedBytes <= totalBytes;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Joins the chunks in index order, returning null if a slot is empty or the lengths do not
         * add up to totalBytes.
         */
        private byte[] join() {
            if (!complete()) {
                return null;
            }
            byte[] out = new byte[totalBytes];
            int offset = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null || offset + chunk.length > out.length) {
                    return null;
                }
                System.arraycopy(chunk, 0, out, offset, chunk.length);
                offset += chunk.length;
            }
            return offset == out.length ? out : null;
        }
    }
}
