/*
 * Keeps one skin state per player on the server and relays it to other clients that have sent a
 * sync packet. Each client first reports its state through receiveMeta; a custom skin is either
 * matched against an upload already held under its SHA-256 hash or collected chunk by chunk
 * through receiveChunk, then checked and stored. Every accepted state is sent at once to the other
 * sync clients, while its image bytes are queued and drained a few chunks per tick by
 * onServerTick. All state sits in static maps that logout and server stop clear.
 */
package com.melmevik.skinshift.forge;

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

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Caches uploaded skins by hash and relays player skin states and chunks to sync-capable clients. */
public final class SkinSyncServer {
    /**
     * Caps how many queue entries flushOutbound handles per tick, including stale entries it drops
     * without sending anything.
     */
    private static final int MAX_OUTBOUND_CHUNKS_PER_TICK = 16;

    /**
     * The latest accepted state per player; queued chunks are only sent while the state they were
     * queued for is still current here.
     */
    private static final Map<UUID, PlayerState> PLAYER_STATES = new HashMap<>();
    private static final Map<UUID, IncomingTransfer> INCOMING = new HashMap<>();
    /**
     * Verified images keyed by lowercase hex hash, so players with the same skin share one array;
     * cleanupUnusedBlobs drops entries no state refers to.
     */
    private static final Map<String, byte[]> BLOBS = new HashMap<>();
    /**
     * Players whose client has sent at least one valid meta packet; only these receive states and
     * chunks.
     */
    private static final Set<UUID> SYNC_CLIENTS = new HashSet<>();
    /**
     * Pending image sends, served round robin: each entry sends one chunk and then goes to the
     * back of the queue.
     */
    private static final ArrayDeque<OutboundTransfer> OUTBOUND = new ArrayDeque<>();

    private SkinSyncServer() {}

    public static void onServerTick(MinecraftServer server) {
        flushOutbound(server);
    }

    /**
     * Forgets everything held for the leaving player and drops chunks of their skin still queued
     * for others; chunks queued to them are skipped later because they are no longer a sync
     * client.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.m_20148_();
            SYNC_CLIENTS.remove(playerId);
            INCOMING.remove(playerId);
            PLAYER_STATES.remove(playerId);
            removeOutboundForSource(playerId);
            cleanupUnusedBlobs();
        }
    }

    /**
     * Clears the static state so a later server in the same JVM starts empty.
     */
    public static void onServerStopped() {
        reset();
    }

    private static void reset() {
        PLAYER_STATES.clear();
        INCOMING.clear();
        BLOBS.clear();
        SYNC_CLIENTS.clear();
        OUTBOUND.clear();
    }

    /**
     * Order matters here: a first-time client gets every other player's state before its own state
     * changes, and any earlier upload or pending send for this player is cancelled before the new
     * state is handled.
     */
    public static void receiveMeta(SkinSyncProtocol.ClientStateMetaPayload payload, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Packets with another protocol version or a model outside 0..2 are ignored without
        // marking the sender as a sync client.
        if (payload.protocol() != 2 || !validModel(payload.model())) return;

        boolean firstSyncPacket = SYNC_CLIENTS.add(playerId);
        if (firstSyncPacket) sendAllStatesTo(player);

        INCOMING.remove(playerId);
        removeOutboundForSource(playerId);

        // Default skin: no hash and no bytes, so no chunks are queued, and the player's previous
        // blob is released if no one else uses it.
        if (payload.original()) {
            PlayerState state = new PlayerState(true, payload.model(), true, payload.showCape(), "", 0);
            PLAYER_STATES.put(playerId, state);
            broadcastState(player.m_20194_(), playerId, state, null);
            cleanupUnusedBlobs();
            return;
        }

        String hash = normalizeHash(payload.hash());
        // Custom skins need a valid hash, a non-zero model, a size within the fixed limit, and the
        // chunk count the protocol gives for that size.
        if (hash == null
                || payload.model() == 0
                || payload.totalBytes() <= 0
                || payload.totalBytes() > 33554432
                || payload.chunks() != SkinSyncProtocol.chunkCount(payload.totalBytes())) return;

        // If an identical image is already held, the client's upload is skipped and the cached
        // bytes are relayed straight away.
        byte[] cached = BLOBS.get(hash);
        if (cached != null && cached.length == payload.totalBytes()) {
            PlayerState state = new PlayerState(false, payload.model(), payload.transparency(), payload.showCape(), hash, cached.length);
            PLAYER_STATES.put(playerId, state);
            broadcastState(player.m_20194_(), playerId, state, cached);
            cleanupUnusedBlobs();
            return;
        }

        // Otherwise the player's state stays as before until every chunk of this upload has
        // arrived and been checked.
        INCOMING.put(playerId, new IncomingTransfer(hash, payload.model(), payload.transparency(), payload.showCape(), payload.totalBytes(), payload.chunks()));
    }

    public static void receiveChunk(SkinSyncProtocol.ClientSkinChunkPayload payload, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        IncomingTransfer transfer = INCOMING.get(playerId);
        // The stored hash is already lowercase, so the comparison accepts a hash in either case;
        // chunks for any other upload are ignored.
        if (transfer == null || !transfer.hash.equalsIgnoreCase(payload.hash())) return;
        // A rejected chunk (bad index, wrong length, duplicate) leaves the transfer open so a
        // correct copy can still complete it.
        if (!transfer.accept(payload.index(), payload.data())) return;
        if (!transfer.complete()) return;

        // The transfer is removed before checking, so if the joined bytes fail the size, hash or
        // image checks the upload is simply dropped and the old state stays.
        INCOMING.remove(playerId);
        byte[] png = transfer.join();
        if (png == null || png.length != transfer.totalBytes || !transfer.hash.equalsIgnoreCase(sha256Hex(png)) || !isSupportedPng(png)) return;

        BLOBS.put(transfer.hash, png);
        PlayerState state = new PlayerState(false, transfer.model, transfer.transparency, transfer.showCape, transfer.hash, png.length);
        PLAYER_STATES.put(playerId, state);
        broadcastState(player.m_20194_(), playerId, state, png);
        cleanupUnusedBlobs();
    }

    private static void sendAllStatesTo(ServerPlayer recipient) {
        UUID recipientId = recipient.m_20148_();
        for (Map.Entry<UUID, PlayerState> entry : PLAYER_STATES.entrySet()) {
            if (entry.getKey().equals(recipientId)) continue;
            PlayerState state = entry.getValue();
            // A missing blob yields null, and queueState then sends only the meta packet.
            byte[] blob = state.original ? null : BLOBS.get(state.hash);
            queueState(recipient, entry.getKey(), state, blob);
        }
    }

    private static void broadcastState(MinecraftServer server, UUID sourceId, PlayerState state, byte[] blob) {
        for (ServerPlayer recipient : server.m_6846_().m_11314_()) {
            if (recipient.m_20148_().equals(sourceId) || !SYNC_CLIENTS.contains(recipient.m_20148_())) continue;
            queueState(recipient, sourceId, state, blob);
        }
    }

    private static void queueState(ServerPlayer recipient, UUID sourceId, PlayerState state, byte[] blob) {
        // Dropping pending chunks for this pair first means a newer state replaces an older
        // half-sent image instead of mixing with it.
        removeOutbound(recipient.m_20148_(), sourceId);
        SkinShiftForge.sendToPlayer(recipient, new SkinSyncProtocol.ServerStateMetaPayload(
                2,
                sourceId,
                state.original,
                state.model,
                state.transparency,
                state.showCape,
                state.hash,
                state.totalBytes,
                state.original ? 0 : SkinSyncProtocol.chunkCount(state.totalBytes)
        ));
        // Chunks are queued only when the bytes match the announced size; the meta packet above is
        // always sent.
        if (!state.original && blob != null && blob.length == state.totalBytes) {
            OUTBOUND.addLast(new OutboundTransfer(recipient.m_20148_(), sourceId, state.hash, blob));
        }
    }

    private static void flushOutbound(MinecraftServer server) {
        int budget = MAX_OUTBOUND_CHUNKS_PER_TICK;
        // The post-decrement runs the loop at most MAX_OUTBOUND_CHUNKS_PER_TICK times, e.g. 16
        // times for a budget of 16.
        while (budget-- > 0 && !OUTBOUND.isEmpty()) {
            OutboundTransfer transfer = OUTBOUND.pollFirst();
            ServerPlayer recipient = server.m_6846_().m_11259_(transfer.recipientId);
            PlayerState current = PLAYER_STATES.get(transfer.sourceId);
            // Stale entries are discarded, not re-queued: the recipient left or stopped syncing,
            // or the source's state changed since queueing.
            if (recipient == null || current == null || current.original || !current.hash.equals(transfer.hash) || !SYNC_CLIENTS.contains(transfer.recipientId)) continue;
            byte[] chunk = transfer.nextChunk();
            if (chunk != null) {
                // nextChunk has already advanced nextIndex, so the index of the chunk just taken
                // is nextIndex - 1.
                SkinShiftForge.sendToPlayer(recipient, new SkinSyncProtocol.ServerSkinChunkPayload(transfer.sourceId, transfer.hash, transfer.nextIndex - 1, chunk));
            }
            if (!transfer.done()) OUTBOUND.addLast(transfer);
        }
    }

    private static void removeOutbound(UUID recipientId, UUID sourceId) {
        Iterator<OutboundTransfer> it = OUTBOUND.iterator();
        while (it.hasNext()) {
            OutboundTransfer transfer = it.next();
            if (transfer.recipientId.equals(recipientId) && transfer.sourceId.equals(sourceId)) it.remove();
        }
    }

    private static void removeOutboundForSource(UUID sourceId) {
        Iterator<OutboundTransfer> it = OUTBOUND.iterator();
        while (it.hasNext()) {
            OutboundTransfer transfer = it.next();
            if (transfer.sourceId.equals(sourceId)) it.remove();
        }
    }

    /**
     * Runs after each state change so only images referenced by some player's current custom state
     * are kept.
     */
    private static void cleanupUnusedBlobs() {
        Set<String> used = new HashSet<>();
        for (PlayerState state : PLAYER_STATES.values()) {
            if (!state.original && state.hash != null && !state.hash.isBlank()) used.add(state.hash);
        }
        BLOBS.keySet().removeIf(hash -> !used.contains(hash));
    }

    private static boolean validModel(int model) {
        return model >= 0 && model <= 2;
    }

    /**
     * Accepts only 64 hex digits and returns them lowercased, so "AB…" and "ab…" map to the same
     * BLOBS key; anything else yields null.
     */
    private static String normalizeHash(String value) {
        if (value == null || value.length() != 64) return null;
        String lower = value.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return null;
        }
        return lower;
    }

    /**
     * Besides the fixed first eight bytes, bytes 12 to 15 must match four fixed values; width and
     * height are then read as big-endian ints at offsets 16 and 20.
     */
    private static boolean isSupportedPng(byte[] bytes) {
        if (bytes == null || bytes.length < 24) return false;
        byte[] signature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
        for (int i = 0; i < signature.length; i++) if (bytes[i] != signature[i]) return false;
        if (bytes[12] != 73 || bytes[13] != 72 || bytes[14] != 68 || bytes[15] != 82) return false;
        int width = readInt(bytes, 16);
        int height = readInt(bytes, 20);
        return isSupportedSize(width, height);
    }

    /**
     * The width must be a multiple of 64 from 64 to 2048 with width/64 a power of two, and the
     * height must equal the width or half of it: 128x128 gives scale 2 and passes, 128x64 passes,
     * 192x192 gives scale 3, and 3 & 2 is 2, so it fails.
     */
    private static boolean isSupportedSize(int width, int height) {
        if (width <= 0 || height <= 0) return false;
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
     * Big-endian; masking with 0xFF stops sign extension, so bytes 0,0,1,0 give 256.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Produces 64 lowercase hex digits, the same form normalizeHash gives, so it can be compared
     * directly with stored hashes; every Java platform must provide SHA-256, so the catch is not
     * expected to run.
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

    private record PlayerState(boolean original, int model, boolean transparency, boolean showCape, String hash, int totalBytes) {}

    private static final class IncomingTransfer {
        private final String hash;
        private final int model;
        private final boolean transparency;
        private final boolean showCape;
        private final int totalBytes;
        /**
         * One slot per expected chunk, indexed by chunk number; null marks a chunk not yet
         * received.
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
         * All chunks but the last must hold exactly 65536 bytes and the last holds the rest: with
         * 3 chunks and totalBytes 150000 the last must be 150000 - 2 * 65536 = 18928 bytes.
         */
        private boolean accept(int index, byte[] data) {
            if (index < 0 || index >= chunks.length || data == null || data.length == 0 || data.length > 65536 || chunks[index] != null) return false;
            int expectedLength = index == chunks.length - 1 ? totalBytes - ((chunks.length - 1) * 65536) : 65536;
            if (data.length != expectedLength) return false;
            // The data is copied so the stored chunk does not share the payload's array.
            chunks[index] = Arrays.copyOf(data, data.length);
            receivedBytes += data.length;
            receivedChunks++;
            return receivedBytes <= totalBytes;
        }

        private boolean complete() {
            return receivedChunks == chunks.length && receivedBytes == totalBytes;
        }

        /**
         * Joins the chunks in index order and returns null if any slot is empty or the lengths do
         * not add up to totalBytes.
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

        /**
         * Returns the next slice of at most 65536 bytes, shorter for the last one, and advances
         * nextIndex; after the last chunk it returns null.
         */
        private byte[] nextChunk() {
            if (done()) return null;
            int offset = nextIndex * 65536;
            int length = Math.min(65536, bytes.length - offset);
            byte[] chunk = Arrays.copyOfRange(bytes, offset, offset + length);
            nextIndex++;
            return chunk;
        }

        /**
         * Done once nextIndex reaches the chunk count the protocol gives for the blob length.
         */
        private boolean done() {
            return nextIndex >= SkinSyncProtocol.chunkCount(bytes.length);
        }
    }
}
