/*
 * Relays custom player skins between clients over a chunked protocol on a Fabric server. A
 * client's meta packet announces either its original skin or a custom PNG named by a SHA-256 hex
 * hash. A stored blob with that hash is reused; otherwise chunks are gathered in an
 * IncomingTransfer and stored only after the length, hash and PNG header all check out. Each
 * accepted state goes out at once as a meta packet to the other sync clients, while blob bytes are
 * queued as outbound transfers that the end-of-tick handler drains a few chunks at a time. The
 * static maps are shared by the receivers, the tick handler and the disconnect handler, and after
 * each change any blob that no player state references is dropped.
 */
package com.melmevik.skinshift.fabric;

import com.melmevik.skinshift.net.SkinSyncProtocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SkinSyncServer {
    /**
     * Budget shared by all queued transfers in one tick; skipped stale transfers also use it up.
     */
    private static final int MAX_OUTBOUND_CHUNKS_PER_TICK = 16;
    /**
     * Last accepted state per player, which queued outbound chunks are checked against before
     * sending.
     */
    private static final Map<UUID, PlayerState> PLAYER_STATES = new HashMap<>();
    /**
     * At most one pending upload per player; a new meta packet discards it.
     */
    private static final Map<UUID, IncomingTransfer> INCOMING = new HashMap<>();
    /**
     * Verified skin bytes keyed by lowercase hex hash, so players with identical skins share one
     * array.
     */
    private static final Map<String, byte[]> BLOBS = new HashMap<>();
    /**
     * Players that have sent at least one valid meta packet; only these receive broadcasts and
     * chunks.
     */
    private static final Set<UUID> SYNC_CLIENTS = new HashSet<>();
    /**
     * FIFO of transfers, one per recipient and source pair, cycled round-robin by flushOutbound.
     */
    private static final ArrayDeque<OutboundTransfer> OUTBOUND = new ArrayDeque<>();

    private SkinSyncServer() {
    }

    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(SkinSyncProtocol.ClientStateMetaPayload.ID, SkinSyncServer::receiveMeta);
        ServerPlayNetworking.registerGlobalReceiver(SkinSyncProtocol.ClientSkinChunkPayload.ID, SkinSyncServer::receiveChunk);

        // Removes the player as a source everywhere; transfers where the player is the recipient
        // stay queued until flushOutbound finds no such player and drops them.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.getPlayer().getUUID();
            SYNC_CLIENTS.remove(playerId);
            INCOMING.remove(playerId);
            PLAYER_STATES.remove(playerId);
            removeOutboundForSource(playerId);
            cleanupUnusedBlobs();
        });
        ServerTickEvents.END_SERVER_TICK.register(SkinSyncServer::flushOutbound);
        // Clears the static state so a later server started in the same JVM begins empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    }

    private static void reset() {
        PLAYER_STATES.clear();
        INCOMING.clear();
        BLOBS.clear();
        SYNC_CLIENTS.clear();
        OUTBOUND.clear();
    }

    /**
     * Bad protocol versions or model values are ignored without any reply.
     */
    private static void receiveMeta(SkinSyncProtocol.ClientStateMetaPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        UUID playerId = player.getUUID();
        if (payload.protocol() != SkinSyncProtocol.PROTOCOL_VERSION || !validModel(payload.model())) {
            return;
        }

        // Set.add returns true only the first time, so a new client receives everyone's current
        // state before its own is broadcast.
        boolean firstSyncPacket = SYNC_CLIENTS.add(playerId);
        if (firstSyncPacket) {
            sendAllStatesTo(player);
        }
        // Drops any unfinished upload and any queued sends of this player's previous skin before
        // the new state is applied.
        INCOMING.remove(playerId);
        removeOutboundForSource(playerId);

        // An original skin carries no blob; cleanup then frees the previous custom blob if no
        // other player uses it.
        if (payload.original()) {
            PlayerState state = new PlayerState(true, payload.model(), true, payload.showCape(), "", 0);
            PLAYER_STATES.put(playerId, state);
            broadcastState(context.server(), playerId, state, null);
            cleanupUnusedBlobs();
            return;
        }

        String hash = normalizeHash(payload.hash());
        // A custom skin must name a concrete model and a size within bounds, and its declared
        // chunk count must agree with chunkCount(totalBytes).
        if (hash == null || payload.model() == SkinSyncProtocol.MODEL_AUTO || payload.totalBytes() <= 0 || payload.totalBytes() > SkinSyncProtocol.MAX_SKIN_BYTES
                || payload.chunks() != SkinSyncProtocol.chunkCount(payload.totalBytes())) {
            return;
        }

        // A blob with this hash is already stored, so no upload is needed
        byte[] cached = BLOBS.get(hash);
        // The length must also match; otherwise the upload proceeds and its verified bytes replace
        // this entry.
        if (cached != null && cached.length == payload.totalBytes()) {
            PlayerState state = new PlayerState(false, payload.model(), payload.transparency(), payload.showCape(), hash, cached.length);
            PLAYER_STATES.put(playerId, state);
            broadcastState(context.server(), playerId, state, cached);
            cleanupUnusedBlobs();
            return;
        }

        // Until the upload is verified, PLAYER_STATES keeps the previous state, so other clients
        // keep the old skin.
        INCOMING.put(playerId, new IncomingTransfer(hash, payload.model(), payload.transparency(), payload.showCape(), payload.totalBytes(), payload.chunks()));
    }

    private static void receiveChunk(SkinSyncProtocol.ClientSkinChunkPayload payload, ServerPlayNetworking.Context context) {
        UUID playerId = context.player().getUUID();
        IncomingTransfer transfer = INCOMING.get(playerId);
        // Chunks with no pending transfer or with a different hash are ignored; the comparison
        // ignores case because the stored hash is lowercase.
        if (transfer == null || !transfer.hash.equalsIgnoreCase(payload.hash())) {
            return;
        }
        // A rejected chunk is dropped while the transfer stays open; processing continues only
        // once every chunk has arrived.
        if (!transfer.accept(payload.index(), payload.data()) || !transfer.complete()) {
            return;
        }
        // Removed before verification, so a failed upload is discarded whole and the client must
        // start over with a new meta packet.
        INCOMING.remove(playerId);
        byte[] png = transfer.join();
        if (png == null || png.length != transfer.totalBytes || !transfer.hash.equalsIgnoreCase(sha256Hex(png)) || !isSupportedPng(png)) {
            return;
        }
        // The blob and the state must be stored before cleanup runs, or cleanup would delete the
        // new blob.
        BLOBS.put(transfer.hash, png);
        PlayerState state = new PlayerState(false, transfer.model, transfer.transparency, transfer.showCape, transfer.hash, png.length);
        PLAYER_STATES.put(playerId, state);
        broadcastState(context.server(), playerId, state, png);
        cleanupUnusedBlobs();
    }

    /**
     * For original states, and when a blob is missing, only the meta packet is sent and nothing is
     * queued.
     */
    private static void sendAllStatesTo(ServerPlayer recipient) {
        if (!ServerPlayNetworking.canSend(recipient, SkinSyncProtocol.ServerStateMetaPayload.ID)) {
            return;
        }
        UUID recipientId = recipient.getUUID();
        for (Map.Entry<UUID, PlayerState> entry : PLAYER_STATES.entrySet()) {
            if (entry.getKey().equals(recipientId)) {
                continue;
            }
            PlayerState state = entry.getValue();
            byte[] blob = state.original ? null : BLOBS.get(state.hash);
            queueState(recipient, entry.getKey(), state, blob);
        }
    }

    private static void broadcastState(MinecraftServer server, UUID sourceId, PlayerState state, byte[] blob) {
        for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
            if (recipient.getUUID().equals(sourceId)
                    || !SYNC_CLIENTS.contains(recipient.getUUID())
                    || !ServerPlayNetworking.canSend(recipient, SkinSyncProtocol.ServerStateMetaPayload.ID)) {
                continue;
            }
            queueState(recipient, sourceId, state, blob);
        }
    }

    /**
     * Any earlier queued transfer for the same pair is cancelled so the recipient receives only
     * the newest skin; the meta goes out now and the bytes follow over later ticks.
     */
    private static void queueState(ServerPlayer recipient, UUID sourceId, PlayerState state, byte[] blob) {
        removeOutbound(recipient.getUUID(), sourceId);
        ServerPlayNetworking.send(recipient, new SkinSyncProtocol.ServerStateMetaPayload(
                SkinSyncProtocol.PROTOCOL_VERSION,
                sourceId,
                state.original,
                state.model,
                state.transparency,
                state.showCape,
                state.hash,
                state.totalBytes,
                state.original ? 0 : SkinSyncProtocol.chunkCount(state.totalBytes)
        ));
        // Queued only when the blob length matches the announced size, so the chunks agree with
        // the announced count.
        if (!state.original && blob != null && blob.length == state.totalBytes) {
            OUTBOUND.addLast(new OutboundTransfer(recipient.getUUID(), sourceId, state.hash, blob));
        }
    }

    /**
     * With two fresh five-chunk transfers A and B, the loop sends A0, B0, A1, B1 and so on; all
     * ten chunks leave within ten iterations, and the loop stops early when the queue empties.
     */
    private static void flushOutbound(MinecraftServer server) {
        // Sends at most one chunk per queued transfer per pass, round-robin, within the tick budget
        int budget = MAX_OUTBOUND_CHUNKS_PER_TICK;
        while (budget-- > 0 && !OUTBOUND.isEmpty()) {
            OutboundTransfer transfer = OUTBOUND.pollFirst();
            ServerPlayer recipient = server.getPlayerList().getPlayer(transfer.recipientId);
            PlayerState current = PLAYER_STATES.get(transfer.sourceId);
            // Transfers whose recipient left or whose source state changed since queueing are
            // dropped and not re-added.
            if (recipient == null
                    || current == null
                    || current.original
                    || !current.hash.equals(transfer.hash)
                    || !SYNC_CLIENTS.contains(transfer.recipientId)
                    || !ServerPlayNetworking.canSend(recipient, SkinSyncProtocol.ServerSkinChunkPayload.ID)) {
                continue;
            }
            byte[] chunk = transfer.nextChunk();
            if (chunk != null) {
                // nextChunk has already advanced the cursor, so the sent chunk's index is one
                // less.
                ServerPlayNetworking.send(recipient, new SkinSyncProtocol.ServerSkinChunkPayload(transfer.sourceId, transfer.hash, transfer.nextIndex - 1, chunk));
            }
            if (!transfer.done()) {
                OUTBOUND.addLast(transfer);
            }
        }
    }

    /**
     * Removes through the iterator, because removing from the deque inside a for-each loop would
     * throw.
     */
    private static void removeOutbound(UUID recipientId, UUID sourceId) {
        Iterator<OutboundTransfer> it = OUTBOUND.iterator();
        while (it.hasNext()) {
            OutboundTransfer transfer = it.next();
            if (transfer.recipientId.equals(recipientId) && transfer.sourceId.equals(sourceId)) {
                it.remove();
            }
        }
    }

    private static void removeOutboundForSource(UUID sourceId) {
        Iterator<OutboundTransfer> it = OUTBOUND.iterator();
        while (it.hasNext()) {
            if (it.next().sourceId.equals(sourceId)) {
                it.remove();
            }
        }
    }

    /**
     * A blob survives only while some custom state references its hash; queued transfers hold
     * their own array reference, but flushOutbound drops them once the hash changes.
     */
    private static void cleanupUnusedBlobs() {
        Set<String> used = new HashSet<>();
        for (PlayerState state : PLAYER_STATES.values()) {
            if (!state.original && state.hash != null && !state.hash.isBlank()) {
                used.add(state.hash);
            }
        }
        BLOBS.keySet().removeIf(hash -> !used.contains(hash));
    }

    private static boolean validModel(int model) {
        return model >= SkinSyncProtocol.MODEL_AUTO && model <= SkinSyncProtocol.MODEL_SLIM;
    }

    /**
     * Accepts exactly 64 hex characters in any case and returns them lowercased; anything else
     * gives null.
     */
    private static String normalizeHash(String value) {
        if (value == null || value.length() != 64) {
            return null;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return null;
            }
        }
        return lower;
    }

    /**
     * Checks the eight-byte signature, the IHDR type at bytes 12 to 15, then the width at 16 and
     * the height at 20, both big-endian.
     */
    private static boolean isSupportedPng(byte[] bytes) {
        if (bytes == null || bytes.length < 24) {
            return false;
        }
        // PNG signature followed by an IHDR chunk holding width and height
        byte[] signature = new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A };
        for (int i = 0; i < signature.length; i++) {
            if (bytes[i] != signature[i]) {
                return false;
            }
        }
        if (bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return false;
        }
        int width = readInt(bytes, 16);
        int height = readInt(bytes, 20);
        return isSupportedSize(width, height);
    }

    /**
     * Allows a square or 2:1 shape with a width from 64 to 2048 that is a multiple of 64 and whose
     * scale over 64 is a power of two: 128x128 (scale 2) passes, 192x192 (scale 3, and 3&2 is 2)
     * fails, and 128x64 passes.
     */
    private static boolean isSupportedSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (width == height && width >= 64 && width <= 2048 && width % 64 == 0) {
            int scale = width / 64;
            return (scale & (scale - 1)) == 0;
        }
        if (width == height * 2 && width >= 64 && width <= 2048 && width % 64 == 0) {
            int scale = width / 64;
            return (scale & (scale - 1)) == 0;
        }
        return false;
    }

    /**
     * Masking with 0xff stops sign extension, so the bytes 00 00 00 40 give 64, not a negative
     * value.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    /**
     * Two lowercase hex digits per byte give the 64-character form that normalizeHash produces, so
     * the comparison matches.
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
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * For an original skin, hash is empty and totalBytes is 0.
     */
    private record PlayerState(boolean original, int model, boolean transparency, boolean showCape, String hash, int totalBytes) {
    }

    /**
     * Holds one upload's chunks by index until all have arrived.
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
            // Out-of-range indexes, empty or oversized data and already-filled slots are all
            // refused, so a resent chunk never counts twice.
            if (index < 0 || index >= chunks.length || data == null || data.length == 0 || data.length > SkinSyncProtocol.CHUNK_SIZE || chunks[index] != null) {
                return false;
            }
            // Every chunk except the last must be exactly CHUNK_SIZE; with three chunks, the last
            // must be totalBytes minus twice CHUNK_SIZE.
            int expectedLength = index == chunks.length - 1
                    ? totalBytes - (chunks.length - 1) * SkinSyncProtocol.CHUNK_SIZE
                    : SkinSyncProtocol.CHUNK_SIZE;
            if (data.length != expectedLength) {
                return false;
            }
            // The copy keeps the stored chunk apart from the payload's array.
            chunks[index] = Arrays.copyOf(data, data.length);
            receivedBytes += data.length;
            receivedChunks++;
            return receivedBytes <= totalBytes;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Rechecks completeness and bounds and returns null on any gap or size mismatch rather
         * than a partial image.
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

    /**
     * Send cursor over one blob for one recipient and source pair.
     */
    private static final class OutboundTransfer {
        private final UUID recipientId;
        private final UUID sourceId;
        private final String hash;
        private final byte[] bytes;
        private int nextIndex;

        private OutboundTransfer(UUID recipientId, UUID sourceId, String hash, byte[] bytes) {
            this.recipientId = recipientId;
            this.sourceId = sourceId;
            this.hash = hash;
            this.bytes = bytes;
        }

        private byte[] nextChunk() {
            if (done()) {
                return null;
            }
            // Each chunk starts at nextIndex times CHUNK_SIZE; the last one takes whatever bytes
            // remain.
            int offset = nextIndex * SkinSyncProtocol.CHUNK_SIZE;
            int length = Math.min(SkinSyncProtocol.CHUNK_SIZE, bytes.length - offset);
            byte[] chunk = Arrays.copyOfRange(bytes, offset, offset + length);
            nextIndex++;
            return chunk;
        }

        private boolean done() {
            // Finished once the cursor reaches the chunk count derived from the blob's length.
            return nextIndex >= SkinSyncProtocol.chunkCount(bytes.length);
        }
    }
}
