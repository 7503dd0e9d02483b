/*
 * Sends the local player's chosen skin to the server and shows the skins that other players sent
 * through it. At the end of each client tick, the library's sync revision is compared with the
 * last one acted on; on a change, a meta payload is sent and the PNG bytes are queued, then sent
 * in chunks of up to eight per tick. For an original skin with no local bytes, the texture URL is
 * fetched off-thread and the image is uploaded when it arrives, if the revision has not changed.
 * Incoming metas open a per-player transfer that collects chunks, checks the SHA-256 and registers
 * the decoded image as a texture, which overrideFor returns in place of the vanilla skin. Joining
 * or leaving a server resets this shared static state.
 */
package com.melmevik.skinshift.fabric;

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

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class SkinSyncClient {
    /**
     * Caps outbound chunk payloads per client tick, so a large skin is spread over several ticks
     * instead of going out in one burst.
     */
    private static final int OUTBOUND_CHUNKS_PER_TICK = 8;
    /**
     * Shared client for original-skin downloads, with a 10 second connect timeout and normal
     * redirect following; downloadOriginal sets the per-request timeout.
     */
    private static final HttpClient ORIGINAL_HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Latest known skin state for each remote player, read by overrideFor; an entry with a texture
     * holds it until the entry is replaced or cleared.
     */
    private static final Map<UUID, RemoteState> REMOTE = new HashMap<>();
    /**
     * Partly received transfers keyed by sender; a new meta for the same player replaces the old
     * transfer.
     */
    private static final Map<UUID, IncomingTransfer> INCOMING = new HashMap<>();
    /**
     * Downloaded original-skin bytes keyed by URL; join and disconnect do not clear it, so a URL
     * fetched once is reused by later uploads, even on another server.
     */
    private static final Map<String, byte[]> ORIGINAL_CACHE = new HashMap<>();
    /**
     * Revision last acted on; resetting it to Long.MIN_VALUE forces a fresh upload on the next
     * tick.
     */
    private static long lastSentRevision = Long.MIN_VALUE;
    /**
     * Revision and URL of the download in flight, used to avoid starting a second fetch for the
     * same pair.
     */
    private static long pendingOriginalRevision = Long.MIN_VALUE;
    private static String pendingOriginalUrl = "";
    /**
     * Chunk sender for the current upload, or null when nothing is left to send.
     */
    private static OutgoingTransfer outgoing;
    private static boolean joined;

    private SkinSyncClient() {
    }

    public static void register() {
        // Both handlers pass their work through client.execute, so receiving runs on the client
        // thread alongside tick and the unsynchronized maps it uses.
        ClientPlayNetworking.registerGlobalReceiver(SkinSyncProtocol.ServerStateMetaPayload.ID, (payload, context) -> context.client().execute(() -> receiveMeta(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SkinSyncProtocol.ServerSkinChunkPayload.ID, (payload, context) -> context.client().execute(() -> receiveChunk(payload)));
        // Join and disconnect reset the same state: clearing lastSentRevision makes the next tick
        // upload again, and dropping remote states releases their textures.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            joined = true;
            lastSentRevision = Long.MIN_VALUE;
            pendingOriginalRevision = Long.MIN_VALUE;
            pendingOriginalUrl = "";
            outgoing = null;
            clearRemoteTextures(client);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            joined = false;
            lastSentRevision = Long.MIN_VALUE;
            pendingOriginalRevision = Long.MIN_VALUE;
            pendingOriginalUrl = "";
            outgoing = null;
            clearRemoteTextures(client);
        });
        ClientTickEvents.END_CLIENT_TICK.register(SkinSyncClient::tick);
    }

    /**
     * Returns null to mean keep vanilla: when either argument is null, when no state is known, or
     * when the state is neither original nor textured. An original state keeps the vanilla body
     * and its secure flag; a synced texture is marked not secure. Cape and elytra are taken from
     * vanilla only when showCape is set.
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
            body = new ClientAsset.ResourceTexture(state.texture, state.texture);
            secure = false;
        } else if (state.original) {
            body = vanilla.body();
            secure = vanilla.secure();
        } else {
            return null;
        }
        // MODEL_AUTO reuses vanilla.model(), MODEL_SLIM gives SLIM, and any other code gives WIDE.
        PlayerModelType model = state.model == SkinSyncProtocol.MODEL_AUTO ? vanilla.model() : state.model == SkinSyncProtocol.MODEL_SLIM ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        return new PlayerSkin(body, state.showCape ? vanilla.cape() : null, state.showCape ? vanilla.elytra() : null, model, secure);
    }

    /**
     * Does nothing until a join has happened and both a player and a connection exist.
     */
    private static void tick(Minecraft client) {
        if (!joined || client.player == null || client.getConnection() == null) {
            return;
        }
        // If the server cannot receive the meta channel, the pending upload is dropped; a revision
        // already marked as sent is not sent again once sending becomes possible.
        if (!ClientPlayNetworking.canSend(SkinSyncProtocol.ClientStateMetaPayload.ID)) {
            outgoing = null;
            return;
        }
        SkinLibrary library = SkinLibrary.get();
        long revision = library.syncRevision();
        // A new revision starts over even if an earlier upload is still mid-chunk, because
        // beginUpload replaces outgoing.
        if (revision != lastSentRevision) {
            beginUpload(library, revision);
        }
        if (outgoing == null) {
            return;
        }
        // Example: at eight per tick, a 20-chunk skin goes out over three ticks as 8, 8 and 4. The
        // loop exits early once outgoing is cleared.
        for (int i = 0; i < OUTBOUND_CHUNKS_PER_TICK && outgoing != null; i++) {
            SkinSyncProtocol.ClientSkinChunkPayload payload = outgoing.nextPayload();
            if (payload == null) {
                outgoing = null;
                return;
            }
            ClientPlayNetworking.send(payload);
            if (outgoing.done()) {
                outgoing = null;
            }
        }
    }

    /**
     * Non-original skins need valid PNG bytes, or nothing is sent. An original skin is sent as
     * bytes when the snapshot or the URL cache has them; otherwise a meta without bytes goes out
     * at once, and if a URL is known a download follows up with the real image. lastSentRevision
     * is set after export and again in the catch, so a failing revision is not retried every tick.
     */
    private static void beginUpload(SkinLibrary library, long revision) {
        try {
            SkinLibrary.SyncSnapshot snapshot = library.exportSyncSnapshot();
            lastSentRevision = revision;
            outgoing = null;
            if (snapshot.original()) {
                byte[] immediate = snapshot.pngBytes();
                if (validOutboundBytes(immediate)) {
                    sendPngSnapshot(snapshot, immediate);
                    return;
                }
                String url = snapshot.originalTextureUrl();
                byte[] cached = url == null || url.isBlank() ? null : ORIGINAL_CACHE.get(url);
                if (validOutboundBytes(cached)) {
                    sendPngSnapshot(snapshot, cached);
                    return;
                }
                // Original meta with no hash, zero bytes and zero chunks; the slot that
                // sendPngSnapshot fills with transparency is true here.
                ClientPlayNetworking.send(new SkinSyncProtocol.ClientStateMetaPayload(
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
            lastSentRevision = revision;
            outgoing = null;
        }
    }

    /**
     * Starts one background download per revision and URL pair; a repeat call for the same pair is
     * ignored while that download is pending.
     */
    private static void requestOriginalSnapshot(SkinLibrary.SyncSnapshot snapshot, long revision, String url) {
        if (pendingOriginalRevision == revision && url.equals(pendingOriginalUrl)) {
            return;
        }
        pendingOriginalRevision = revision;
        pendingOriginalUrl = url;
        CompletableFuture.runAsync(() -> {
            byte[] bytes = downloadOriginal(url);
            Minecraft client = Minecraft.getInstance();
            // Applies the result on the client thread, clearing the pending marker only if it
            // still belongs to this request, so a newer download's marker is kept.
            client.execute(() -> {
                if (pendingOriginalRevision == revision && url.equals(pendingOriginalUrl)) {
                    pendingOriginalRevision = Long.MIN_VALUE;
                    pendingOriginalUrl = "";
                }
                if (!validOutboundBytes(bytes) || !joined || client.player == null || client.getConnection() == null
                        || !ClientPlayNetworking.canSend(SkinSyncProtocol.ClientStateMetaPayload.ID)) {
                    return;
                }
                SkinLibrary library = SkinLibrary.get();
                // Drops the bytes if the library moved to another revision or left the original
                // skin during the download, so an outdated image is neither cached nor sent.
                if (library.syncRevision() != revision || !library.isOriginalActive()) {
                    return;
                }
                ORIGINAL_CACHE.put(url, bytes);
                sendPngSnapshot(snapshot, bytes);
            });
        });
    }

    /**
     * Returns null for a non-HTTP(S) scheme, a status outside 200 to 299, a Content-Length above
     * MAX_SKIN_BYTES, a body that grows past that limit while it is read, or any exception.
     */
    private static byte[] downloadOriginal(String value) {
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return null;
            }
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .GET()
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "SkinShift/1.0.1")
                    .build();
            HttpResponse<InputStream> response = ORIGINAL_HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Closes the unread body stream before giving up.
                InputStream ignored = response.body();
                if (ignored != null) {
                    ignored.close();
                }
                return null;
            }
            // A missing header gives -1, which passes this check and leaves the limit to the read
            // loop.
            long announced = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            if (announced > SkinSyncProtocol.MAX_SKIN_BYTES) {
                InputStream ignored = response.body();
                if (ignored != null) {
                    ignored.close();
                }
                return null;
            }
            try (InputStream in = response.body()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int total = 0;
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    // Give up on bodies larger than the sync limit, even without a Content-Length header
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
     * Accepts only non-empty arrays no larger than MAX_SKIN_BYTES; null counts as invalid.
     */
    private static boolean validOutboundBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes.length <= SkinSyncProtocol.MAX_SKIN_BYTES;
    }

    /**
     * Sends the meta before setting outgoing, so the chunks that tick sends afterwards follow
     * their meta; the hash ties each chunk to this transfer.
     */
    private static void sendPngSnapshot(SkinLibrary.SyncSnapshot snapshot, byte[] bytes) {
        if (!validOutboundBytes(bytes)) {
            return;
        }
        String hash = sha256Hex(bytes);
        int model = effectiveModelCode(snapshot);
        ClientPlayNetworking.send(new SkinSyncProtocol.ClientStateMetaPayload(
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
     * An explicit SLIM or CLASSIC choice wins; any other selection falls back to effectiveSlim().
     * Never yields MODEL_AUTO, which receiveMeta rejects for byte transfers.
     */
    private static int effectiveModelCode(SkinLibrary.SyncSnapshot snapshot) {
        return snapshot.selectedModel() == SkinModel.SLIM ? SkinSyncProtocol.MODEL_SLIM : snapshot.selectedModel() == SkinModel.CLASSIC ? SkinSyncProtocol.MODEL_CLASSIC : snapshot.effectiveSlim() ? SkinSyncProtocol.MODEL_SLIM : SkinSyncProtocol.MODEL_CLASSIC;
    }

    /**
     * Ignores a wrong protocol, a null id, an out-of-range model or the local player's own state.
     * An original state replaces the stored state at once and drops any partial transfer; a byte
     * transfer opens only after the size, chunk count and hash format pass, and the shown skin
     * stays unchanged until every chunk arrives.
     */
    private static void receiveMeta(SkinSyncProtocol.ServerStateMetaPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (payload.protocol() != SkinSyncProtocol.PROTOCOL_VERSION || payload.playerId() == null || !validModel(payload.model())) {
            return;
        }
        if (client.player != null && payload.playerId().equals(client.player.getUUID())) {
            return;
        }
        if (payload.original()) {
            INCOMING.remove(payload.playerId());
            replaceRemote(payload.playerId(), new RemoteState(true, payload.model(), payload.showCape(), null));
            return;
        }
        if (payload.model() == SkinSyncProtocol.MODEL_AUTO || payload.totalBytes() <= 0 || payload.totalBytes() > SkinSyncProtocol.MAX_SKIN_BYTES
                || payload.chunks() != SkinSyncProtocol.chunkCount(payload.totalBytes()) || !validHash(payload.hash())) {
            return;
        }
        // The hash is stored in lower case to match sha256Hex output, though comparisons use
        // equalsIgnoreCase anyway.
        INCOMING.put(payload.playerId(), new IncomingTransfer(payload.hash().toLowerCase(Locale.ROOT), payload.model(), payload.transparency(), payload.showCape(), payload.totalBytes(), payload.chunks()));
    }

    /**
     * Each chunk must match the sender's open transfer by hash and pass accept; only the chunk
     * that completes the transfer goes further. The joined bytes are hashed again, so corrupted or
     * mismatched data is discarded and never shown.
     */
    private static void receiveChunk(SkinSyncProtocol.ServerSkinChunkPayload payload) {
        IncomingTransfer transfer = INCOMING.get(payload.playerId());
        if (transfer == null || !transfer.hash.equalsIgnoreCase(payload.hash()) || !transfer.accept(payload.index(), payload.data()) || !transfer.complete()) {
            return;
        }
        INCOMING.remove(payload.playerId());
        byte[] bytes = transfer.join();
        if (bytes == null || !transfer.hash.equalsIgnoreCase(sha256Hex(bytes))) {
            return;
        }
        NativeImage image = null;
        try {
            image = SkinLibrary.decodeSyncImage(bytes, transfer.transparency);
            // The name uses the first 12 hex digits of the UUID without dashes, so every update
            // from one player gets the same prefix.
            String prefix = "skinshift_sync_" + payload.playerId().toString().replace("-", "").substring(0, 12);
            DynamicTexture texture = new DynamicTexture(() -> prefix, image);
            // Once wrapped, the image belongs to the texture; clearing the local keeps the catch
            // block from closing an image the texture now holds.
            image = null;
            Identifier id = SkinLibrary.registerRuntimeTexture(prefix, texture);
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
        // Releases the old texture only when the new state uses a different identifier, so
        // re-registering under the same id does not free the live texture.
        if (previous != null && previous.texture != null && !previous.texture.equals(replacement.texture)) {
            client.getTextureManager().release(previous.texture);
        }
    }

    /**
     * Releases every synced texture before dropping the states, then drops partial transfers.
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
        // Accepts the codes from MODEL_AUTO to MODEL_SLIM inclusive.
        return model >= SkinSyncProtocol.MODEL_AUTO && model <= SkinSyncProtocol.MODEL_SLIM;
    }

    /**
     * Requires exactly 64 hex characters in either case, the length of a SHA-256 hex digest.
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

    /**
     * Writes each digest byte as two lower-case hex digits, high nibble first; for example, byte
     * 0x3A becomes 3a. Every Java platform must provide SHA-256, so the catch only wraps a checked
     * exception that should not occur.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest) {
                out.append(Character.forDigit((b >>> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * original means use the vanilla body; texture is the registered synced image, or null.
     */
    private record RemoteState(boolean original, int model, boolean showCape, Identifier texture) {
    }

    /**
     * Splits one byte array into CHUNK_SIZE pieces in index order, each tagged with the same hash.
     */
    private static final class OutgoingTransfer {
        private final String hash;
        private final byte[] bytes;
        private int nextIndex;

        private OutgoingTransfer(String hash, byte[] bytes) {
            this.hash = hash;
            this.bytes = bytes;
        }

        private SkinSyncProtocol.ClientSkinChunkPayload nextPayload() {
            if (done()) {
                return null;
            }
            // Example: with CHUNK_SIZE c and 2.5c bytes, index 2 starts at offset 2c and copies
            // the remaining 0.5c bytes.
            int index = nextIndex++;
            int offset = index * SkinSyncProtocol.CHUNK_SIZE;
            int length = Math.min(SkinSyncProtocol.CHUNK_SIZE, bytes.length - offset);
            return new SkinSyncProtocol.ClientSkinChunkPayload(hash, index, Arrays.copyOfRange(bytes, offset, offset + length));
        }

        private boolean done() {
            return nextIndex >= SkinSyncProtocol.chunkCount(bytes.length);
        }
    }

    /**
     * Collects one player's chunks in any order; complete() becomes true once every slot is filled
     * and the byte total matches.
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

        private IncomingTransfer(String hash, int model, boolean transparency, boolean showCape, int totalBytes, int chunkCount) {
            this.hash = hash;
            this.model = model;
            this.transparency = transparency;
            this.showCape = showCape;
            this.totalBytes = totalBytes;
            this.chunks = new byte[chunkCount][];
        }

        private boolean accept(int index, byte[] data) {
            // Rejects out-of-range indexes, empty or oversized pieces and duplicates, so a
            // repeated chunk cannot inflate the counters.
            if (index < 0 || index >= chunks.length || data == null || data.length == 0 || data.length > SkinSyncProtocol.CHUNK_SIZE || chunks[index] != null) {
                return false;
            }
            // Every chunk except the last must be exactly CHUNK_SIZE, and the last must hold the
            // remainder. Example: with CHUNK_SIZE c, a total of 2.5c over 3 chunks expects c, c
            // and 0.5c.
            int expectedLength = index == chunks.length - 1 ? totalBytes - (chunks.length - 1) * SkinSyncProtocol.CHUNK_SIZE : SkinSyncProtocol.CHUNK_SIZE;
            if (data.length != expectedLength) {
                return false;
            }
            chunks[index] = Arrays.copyOf(data, data.length);
            receivedBytes += data.length;
            receivedChunks++;
            return receivedBytes <= totalBytes;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Joins the chunks in index order, returning null if any slot is empty or the lengths do
         * not add up to totalBytes.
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
