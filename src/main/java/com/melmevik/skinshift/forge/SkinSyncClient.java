/*
 * Runs the client side of skin sync: it uploads the local player's current skin and turns skins
 * received for other players into registered textures. tick must run every client tick. It resets
 * all state when the connection object changes or sync becomes unavailable, and it starts an
 * upload whenever the SkinLibrary revision moves. It then streams queued chunks at a bounded rate.
 * Incoming metadata opens a per-player IncomingTransfer that chunks fill; once complete and
 * SHA-256 verified, the image becomes a DynamicTexture held in REMOTE, which textureFor, modelFor
 * and capeFor read. The background download of an original skin hands its result back through
 * client.execute, so the static maps are touched from the client thread.
 */
package com.melmevik.skinshift.forge;

import com.melmevik.skinshift.client.SkinLibrary;
import com.melmevik.skinshift.client.SkinLibrary.SyncSnapshot;
import com.melmevik.skinshift.client.SkinModel;
import com.melmevik.skinshift.net.SkinSyncProtocol;
import com.melmevik.skinshift.net.SkinSyncProtocol.ClientSkinChunkPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ClientStateMetaPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ServerSkinChunkPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ServerStateMetaPayload;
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
import net.minecraft.resources.ResourceLocation;

public final class SkinSyncClient {
    /**
     * Caps chunks sent per tick; a 33554432-byte image in 65536-byte pieces is 512 chunks, which
     * takes 64 ticks instead of one burst.
     */
    private static final int OUTBOUND_CHUNKS_PER_TICK = 8;
    private static final HttpClient ORIGINAL_HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Applied state per remote player; any texture held here is passed to m_118513_ when it is
     * replaced or cleared.
     */
    private static final Map<UUID, RemoteState> REMOTE = new HashMap<>();
    private static final Map<UUID, IncomingTransfer> INCOMING = new HashMap<>();
    /**
     * Downloaded original-skin bytes keyed by URL, so a later revision pointing at the same URL is
     * sent without downloading again.
     */
    private static final Map<String, byte[]> ORIGINAL_CACHE = new HashMap<>();

    /**
     * Long.MIN_VALUE marks nothing as sent, so the next tick starts an upload unless the library
     * reports that same value.
     */
    private static long lastSentRevision = Long.MIN_VALUE;
    /**
     * Together with pendingOriginalUrl, identifies the download in flight, so a request for the
     * same revision and URL is not started twice.
     */
    private static long pendingOriginalRevision = Long.MIN_VALUE;
    private static String pendingOriginalUrl = "";
    private static OutgoingTransfer outgoing;
    private static boolean joined;
    /**
     * Compared by identity with m_91403_(), so any new connection object triggers a full reset.
     */
    private static Object connectionMarker;

    private SkinSyncClient() {
    }

    /**
     * Falls back to vanilla both when nothing was received and when the player uses an original
     * skin, since that state stores a null texture.
     */
    public static ResourceLocation textureFor(UUID id, ResourceLocation vanilla) {
        RemoteState state = REMOTE.get(id);
        return state == null || state.texture == null ? vanilla : state.texture;
    }

    /**
     * Code 0 keeps the vanilla model, 2 maps to "slim" and any other stored value, which
     * validModel limits to 1, maps to "default".
     */
    public static String modelFor(UUID id, String vanilla) {
        RemoteState state = REMOTE.get(id);
        if (state == null || state.model == 0) return vanilla;
        return state.model == 2 ? "slim" : "default";
    }

    /**
     * Returns null to hide the cape when the player turned it off; players with no received state
     * keep vanilla.
     */
    public static ResourceLocation capeFor(UUID id, ResourceLocation vanilla) {
        RemoteState state = REMOTE.get(id);
        if (state == null) return vanilla;
        return state.showCape ? vanilla : null;
    }

    /**
     * The elytra follows the same visibility rule as the cape.
     */
    public static ResourceLocation elytraFor(UUID id, ResourceLocation vanilla) {
        return capeFor(id, vanilla);
    }

    public static void tick(Minecraft client) {
        Object currentConnection = client.m_91403_();
        boolean inGame = client.f_91074_ != null && currentConnection != null;
        boolean canSync = inGame && SkinShiftForge.canSyncWithServer(client);
        // A new connection invalidates everything sent to or received from the previous server.
        if (currentConnection != connectionMarker) {
            connectionMarker = currentConnection;
            joined = false;
            lastSentRevision = Long.MIN_VALUE;
            pendingOriginalRevision = Long.MIN_VALUE;
            pendingOriginalUrl = "";
            outgoing = null;
            clearRemoteTextures(client);
        }

        // Clearing joined makes the block below reset and resend everything once sync becomes
        // available again, even on the same connection.
        if (!canSync) {
            joined = false;
            return;
        }

        // A second reset covers a server whose channel only becomes visible partway through a
        // connection, so it still receives a complete fresh upload.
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
        // beginUpload replaces any unfinished outgoing transfer, so a skin change mid-stream
        // abandons the old chunks.
        if (revision != lastSentRevision) beginUpload(library, revision);

        if (outgoing == null) return;
        int remaining = OUTBOUND_CHUNKS_PER_TICK;
        // Each pass sends one payload of at most 65536 bytes; anything left after eight continues
        // on the next tick from the transfer's saved index.
        while (remaining-- > 0 && outgoing != null) {
            ClientSkinChunkPayload payload = outgoing.nextPayload();
            if (payload == null) {
                outgoing = null;
                return;
            }
            SkinShiftForge.sendToServer(payload);
            if (outgoing.done()) outgoing = null;
        }
    }

    /**
     * Records the revision as sent before doing any work, so a snapshot with no usable bytes, or
     * one whose export throws, is not retried every tick.
     */
    private static void beginUpload(SkinLibrary library, long revision) {
        try {
            SyncSnapshot snapshot = library.exportSyncSnapshot();
            lastSentRevision = revision;
            outgoing = null;
            // For an original skin, bytes embedded in the snapshot win, then bytes cached for its
            // URL; only if both are missing is a metadata-only message sent and a download
            // started.
            if (snapshot.original()) {
                byte[] embedded = snapshot.pngBytes();
                if (validOutboundBytes(embedded)) {
                    sendPngSnapshot(snapshot, embedded);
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

                // Announces the original skin with an empty hash and zero byte and chunk counts,
                // so model and cape can apply before any image exists.
                SkinShiftForge.sendToServer(new ClientStateMetaPayload(
                        2,
                        true,
                        effectiveModelCode(snapshot),
                        true,
                        snapshot.showCape(),
                        "",
                        0,
                        0));

                if (url != null && !url.isBlank()) requestOriginalSnapshot(snapshot, revision, url);
                return;
            }

            byte[] png = snapshot.pngBytes();
            // A non-original snapshot whose PNG is missing, empty or over the cap sends nothing
            // for this revision.
            if (!validOutboundBytes(png)) return;
            sendPngSnapshot(snapshot, png);
        } catch (Exception ignored) {
            lastSentRevision = revision;
            outgoing = null;
        }
    }

    private static void requestOriginalSnapshot(SyncSnapshot snapshot, long revision, String url) {
        if (pendingOriginalRevision == revision && url.equals(pendingOriginalUrl)) return;
        pendingOriginalRevision = revision;
        pendingOriginalUrl = url;
        // The download runs on the common pool; every read or write of the static fields happens
        // inside client.execute on the client thread.
        CompletableFuture.runAsync(() -> {
            byte[] downloaded = downloadOriginal(url);
            Minecraft client = Minecraft.m_91087_();
            client.execute(() -> {
                // Clears the marker only if it still refers to this request, so a newer request's
                // marker survives.
                if (pendingOriginalRevision == revision && url.equals(pendingOriginalUrl)) {
                    pendingOriginalRevision = Long.MIN_VALUE;
                    pendingOriginalUrl = "";
                }
                // Drops the result when the download failed or the player has left or lost sync
                // since it started.
                if (!validOutboundBytes(downloaded)
                        || !joined
                        || client.f_91074_ == null
                        || client.m_91403_() == null
                        || !SkinShiftForge.canSyncWithServer(client)) return;
                // Drop the download if the skin changed while it was in flight.
                SkinLibrary current = SkinLibrary.get();
                if (current.syncRevision() != revision || !current.isOriginalActive()) return;
                // Cached only once the bytes are about to be sent for the still-current revision.
                ORIGINAL_CACHE.put(url, downloaded);
                sendPngSnapshot(snapshot, downloaded);
            });
        });
    }

    /**
     * Returns null on any failure: a scheme other than http or https, a non-2xx status, an
     * announced or streamed body above 33554432 bytes, or any exception; the body stream is closed
     * on each early exit.
     */
    private static byte[] downloadOriginal(String value) {
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) return null;
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .GET()
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "SkinShift/1.0.1")
                    .build();
            HttpResponse<InputStream> response = ORIGINAL_HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                try (InputStream ignored = response.body()) {
                    return null;
                }
            }
            long announced = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (announced > 33554432L) {
                try (InputStream ignored = response.body()) {
                    return null;
                }
            }
            // Stream with a hard cap, since Content-Length may be missing or wrong.
            try (InputStream input = response.body(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) continue;
                    total += read;
                    // The running total is checked before writing, so the buffer never holds more
                    // than the cap.
                    if (total > 33554432) return null;
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The same 33554432-byte ceiling applies to received metadata in receiveMeta.
     */
    private static boolean validOutboundBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes.length <= 33554432;
    }

    /**
     * Sends metadata carrying hash, length and chunk count first, then queues the chunks, which
     * tick sends only on later calls, so the server sees the metadata before any chunk.
     */
    private static void sendPngSnapshot(SyncSnapshot snapshot, byte[] bytes) {
        if (!validOutboundBytes(bytes)) return;
        String hash = sha256Hex(bytes);
        int model = effectiveModelCode(snapshot);
        SkinShiftForge.sendToServer(new ClientStateMetaPayload(
                2,
                false,
                model,
                snapshot.transparency(),
                snapshot.showCape(),
                hash,
                bytes.length,
                SkinSyncProtocol.chunkCount(bytes.length)));
        outgoing = new OutgoingTransfer(hash, bytes);
    }

    /**
     * An explicit SLIM or CLASSIC selection wins, otherwise effectiveSlim decides, so the result
     * is 1 or 2 and never 0.
     */
    private static int effectiveModelCode(SyncSnapshot snapshot) {
        return snapshot.selectedModel() == SkinModel.SLIM ? 2
                : snapshot.selectedModel() == SkinModel.CLASSIC ? 1
                : snapshot.effectiveSlim() ? 2 : 1;
    }

    /**
     * Ignores other protocol numbers, missing ids, models outside 0 to 2 and entries about the
     * local player itself.
     */
    public static void receiveMeta(ServerStateMetaPayload payload) {
        Minecraft client = Minecraft.m_91087_();
        if (payload.protocol() != 2 || payload.playerId() == null || !validModel(payload.model())) return;
        if (client.f_91074_ != null && payload.playerId().equals(client.f_91074_.m_20148_())) return;
        // An original skin is applied at once with a null texture, dropping any partial transfer,
        // and replaceRemote hands the earlier texture to m_118513_.
        if (payload.original()) {
            INCOMING.remove(payload.playerId());
            replaceRemote(payload.playerId(), new RemoteState(true, payload.model(), payload.showCape(), null));
            return;
        }
        // A transfer needs a non-zero model, a size of 1 to 33554432 bytes, a chunk count matching
        // chunkCount for that size and a 64-digit hex hash.
        if (payload.model() == 0
                || payload.totalBytes() <= 0
                || payload.totalBytes() > 33554432
                || payload.chunks() != SkinSyncProtocol.chunkCount(payload.totalBytes())
                || !validHash(payload.hash())) return;
        // Replaces any earlier transfer for this player, so late chunks carrying the old hash are
        // ignored in receiveChunk.
        INCOMING.put(payload.playerId(), new IncomingTransfer(
                payload.hash().toLowerCase(Locale.ROOT),
                payload.model(),
                payload.transparency(),
                payload.showCape(),
                payload.totalBytes(),
                payload.chunks()));
    }

    public static void receiveChunk(ServerSkinChunkPayload payload) {
        IncomingTransfer transfer = INCOMING.get(payload.playerId());
        // Chunks for an unknown player or a different hash are dropped.
        if (transfer == null || !transfer.hash.equalsIgnoreCase(payload.hash())) return;
        if (!transfer.accept(payload.index(), payload.data()) || !transfer.complete()) return;
        // Removed before the hash check, so a mismatch discards the whole transfer and only a new
        // metadata message can restart it.
        INCOMING.remove(payload.playerId());
        byte[] bytes = transfer.join();
        if (bytes == null || !transfer.hash.equalsIgnoreCase(sha256Hex(bytes))) return;

        Minecraft client = Minecraft.m_91087_();
        NativeImage image = null;
        try {
            image = SkinLibrary.decodeSyncImage(bytes, transfer.transparency);
            DynamicTexture texture = new DynamicTexture(image);
            // The texture now owns the image.
            image = null;
            // The name uses the first 12 hex digits of the UUID without dashes.
            String shortId = payload.playerId().toString().replace("-", "").substring(0, 12);
            // When the returned id equals the one already stored for this player, replaceRemote
            // does not pass it to m_118513_.
            ResourceLocation id = client.m_91097_().m_118490_("skinshift_sync_" + shortId, texture);
            replaceRemote(payload.playerId(), new RemoteState(false, transfer.model, transfer.showCape, id));
        } catch (Exception ignored) {
            if (image != null) image.close();
        }
    }

    /**
     * The previous texture is passed to m_118513_ only when it differs from the new one.
     */
    private static void replaceRemote(UUID id, RemoteState replacement) {
        Minecraft client = Minecraft.m_91087_();
        RemoteState previous = REMOTE.put(id, replacement);
        if (previous != null && previous.texture != null && !previous.texture.equals(replacement.texture)) {
            client.m_91097_().m_118513_(previous.texture);
        }
    }

    private static void clearRemoteTextures(Minecraft client) {
        for (RemoteState state : REMOTE.values()) if (state.texture != null) client.m_91097_().m_118513_(state.texture);
        REMOTE.clear();
        INCOMING.clear();
    }

    private static boolean validModel(int model) {
        return model >= 0 && model <= 2;
    }

    /**
     * Accepts upper- or lower-case hex; receiveMeta stores the lowercase form, and comparisons
     * elsewhere ignore case.
     */
    private static boolean validHash(String hash) {
        if (hash == null || hash.length() != 64) return false;
        for (int i = 0; i < hash.length(); i++) {
            char value = Character.toLowerCase(hash.charAt(i));
            if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) return false;
        }
        return true;
    }

    /**
     * Character.forDigit yields lowercase digits; masking with 0xF undoes sign extension, so byte
     * -1 gives "ff".
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(64);
            for (byte value : digest) {
                out.append(Character.forDigit((value >>> 4) & 0xF, 16));
                out.append(Character.forDigit(value & 0xF, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * For an original skin, texture is null and only model and cape visibility apply.
     */
    private record RemoteState(boolean original, int model, boolean showCape, ResourceLocation texture) {
    }

    private static final class OutgoingTransfer {
        private final String hash;
        private final byte[] bytes;
        /**
         * Counts chunks already produced; chunk k always covers bytes from k*65536.
         */
        private int nextIndex;

        private OutgoingTransfer(String hash, byte[] bytes) {
            this.hash = hash;
            this.bytes = bytes;
        }

        /**
         * Example: for 200000 bytes, index 3 starts at offset 196608 and takes the remaining 3392
         * bytes.
         */
        private ClientSkinChunkPayload nextPayload() {
            if (done()) return null;
            int index = nextIndex++;
            int offset = index * 65536;
            int length = Math.min(65536, bytes.length - offset);
            return new ClientSkinChunkPayload(hash, index, Arrays.copyOfRange(bytes, offset, offset + length));
        }

        private boolean done() {
            return nextIndex >= SkinSyncProtocol.chunkCount(bytes.length);
        }
    }

    private static final class IncomingTransfer {
        private final String hash;
        private final int model;
        private final boolean transparency;
        private final boolean showCape;
        private final int totalBytes;
        /**
         * One slot per chunk index; a null slot means that chunk has not arrived.
         */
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

        /**
         * Rejects indices out of range and data that is empty, larger than 65536 or already
         * received; every chunk but the last must be exactly 65536 bytes.
         */
        private boolean accept(int index, byte[] data) {
            if (index < 0 || index >= chunks.length || data == null || data.length == 0 || data.length > 65536 || chunks[index] != null) return false;
            // The last chunk must hold the remainder, such as 3392 bytes for index 3 of a
            // 200000-byte, four-chunk transfer.
            int expected = index == chunks.length - 1 ? totalBytes - (chunks.length - 1) * 65536 : 65536;
            if (data.length != expected) return false;
            chunks[index] = Arrays.copyOf(data, data.length);
            receivedBytes += data.length;
            receivedChunks++;
            // A false result only tells receiveChunk to wait, and the transfer stays open for more
            // chunks.
            return receivedBytes <= totalBytes;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Re-checks completeness and every slot, and yields null unless the pieces fill the array
         * exactly.
         */
        private byte[] join() {
            if (!complete()) return null;
            byte[] out = new byte[totalBytes];
            int offset = 0;
            for (byte[] chunk : chunks) {
                if (chunk == null || offset + chunk.length > out.length) return null;
                System.arraycopy(chunk, 0, out, offset, chunk.length);
                offset += chunk.length;
            }
            return offset == out.length ? out : null;
        }
    }
}
