/*
 * Relays custom player skins between modded clients on a NeoForge server. A client announces its
 * skin in a meta packet. An original skin is broadcast at once, and a skin whose hash is already
 * stored is reused. Otherwise the PNG is uploaded in chunks, joined, checked against its SHA-256
 * hash and PNG header, stored by hash and then broadcast. Each broadcast sends recipients a meta
 * packet right away and queues the bytes in a shared outbound queue, which each server tick drains
 * a few chunks at a time. All state sits in static maps, cleared per player on logout and entirely
 * on server stop.
 */
package com.melmevik.skinshift.neoforge;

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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SkinSyncServer {
	/**
	 * Shared by all recipients together, so a large broadcast is spread over several ticks.
	 */
	private static final int MAX_OUTBOUND_CHUNKS_PER_TICK = 16;

	/**
	 * Last accepted state per source player; flushOutbound compares queued transfers against it to
	 * drop stale ones.
	 */
	private static final Map<UUID, PlayerState> PLAYER_STATES = new HashMap<>();
	/**
	 * At most one upload per player; a new meta packet cancels it.
	 */
	private static final Map<UUID, IncomingTransfer> INCOMING = new HashMap<>();
	/**
	 * Verified PNG bytes keyed by lowercase hex SHA-256, shared by every player using the same
	 * skin.
	 */
	private static final Map<String, byte[]> BLOBS = new HashMap<>();
	/**
	 * Players that have sent at least one accepted meta packet; only these receive broadcasts and
	 * chunks.
	 */
	private static final Set<UUID> SYNC_CLIENTS = new HashSet<>();
	/**
	 * FIFO of pending downloads; an unfinished transfer goes back to the tail after each chunk it
	 * sends.
	 */
	private static final ArrayDeque<OutboundTransfer> OUTBOUND = new ArrayDeque<>();

	private SkinSyncServer() {
	}

	public static void onServerTick(ServerTickEvent.Post event) {
		flushOutbound(event.getServer());
	}

	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		UUID playerId = player.getUUID();
		SYNC_CLIENTS.remove(playerId);
		INCOMING.remove(playerId);
		PLAYER_STATES.remove(playerId);
		// Transfers addressed to this player are not removed here; flushOutbound discards them
		// once the recipient is no longer online.
		removeOutboundForSource(playerId);
		cleanupUnusedBlobs();
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		reset();
	}

	private static void reset() {
		PLAYER_STATES.clear();
		INCOMING.clear();
		BLOBS.clear();
		SYNC_CLIENTS.clear();
		OUTBOUND.clear();
	}

	public static void receiveMeta(SkinSyncProtocol.ClientStateMetaPayload payload, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)) return;

		UUID playerId = player.getUUID();
		// Only protocol 2 is accepted. Models 0..2 pass here, but the size check below rejects model
		// 0 for uploaded skins.
		if (payload.protocol() != SkinSyncProtocol.PROTOCOL_VERSION || !validModel(payload.model())) return;

		// The first accepted meta packet also sends this player a snapshot of everyone else's
		// state, so late joiners catch up.
		boolean firstSyncPacket = SYNC_CLIENTS.add(playerId);
		if (firstSyncPacket) {
			sendAllStatesTo(player);
		}

		// Any unfinished upload and any pending sends of the previous skin are cancelled before
		// the new state is decided.
		INCOMING.remove(playerId);
		removeOutboundForSource(playerId);

		if (payload.original()) {
			// Original skins keep no hash or bytes and always report transparency as true, so the
			// player's previous blob becomes free for cleanup.
			PlayerState state = new PlayerState(true, payload.model(), true, payload.showCape(), "", 0);
			PLAYER_STATES.put(playerId, state);
			broadcastState(player.level().getServer(), playerId, state, null);
			cleanupUnusedBlobs();
			return;
		}

		String hash = normalizeHash(payload.hash());
		// On rejection the previous state stays published, though its upload and pending sends
		// were already cancelled above.
		if (hash == null || payload.model() == SkinSyncProtocol.MODEL_AUTO || payload.totalBytes() <= 0 || payload.totalBytes() > SkinSyncProtocol.MAX_SKIN_BYTES || payload.chunks() != SkinSyncProtocol.chunkCount(payload.totalBytes())) return;

		// A skin already known by hash is reused without a new upload
		byte[] cached = BLOBS.get(hash);
		// A hash hit with a different length is not reused, and an upload is awaited instead.
		if (cached != null && cached.length == payload.totalBytes()) {
			PlayerState state = new PlayerState(false, payload.model(), payload.transparency(), payload.showCape(), hash, cached.length);
			PLAYER_STATES.put(playerId, state);
			broadcastState(player.level().getServer(), playerId, state, cached);
			cleanupUnusedBlobs();
			return;
		}

		// The new state is published only when receiveChunk completes and verifies this upload.
		INCOMING.put(playerId, new IncomingTransfer(hash, payload.model(), payload.transparency(), payload.showCape(), payload.totalBytes(), payload.chunks()));
	}

	public static void receiveChunk(SkinSyncProtocol.ClientSkinChunkPayload payload, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)) return;

		UUID playerId = player.getUUID();
		IncomingTransfer transfer = INCOMING.get(playerId);
		// Chunks tagged with another hash, such as leftovers from a replaced upload, are ignored.
		if (transfer == null || !transfer.hash.equalsIgnoreCase(payload.hash())) return;
		// A rejected chunk is dropped while the transfer stays open for the rest.
		if (!transfer.accept(payload.index(), payload.data())) return;
		if (!transfer.complete()) return;

		// Removed before validation, so a failed check discards the whole upload and the client
		// must send a new meta packet.
		INCOMING.remove(playerId);
		byte[] png = transfer.join();
		if (png == null || png.length != transfer.totalBytes || !transfer.hash.equalsIgnoreCase(sha256Hex(png)) || !isSupportedPng(png)) return;

		BLOBS.put(transfer.hash, png);
		PlayerState state = new PlayerState(false, transfer.model, transfer.transparency, transfer.showCape, transfer.hash, png.length);
		PLAYER_STATES.put(playerId, state);
		broadcastState(player.level().getServer(), playerId, state, png);
		cleanupUnusedBlobs();
	}

	private static void sendAllStatesTo(ServerPlayer recipient) {
		// Recipients without the channel get nothing.
		if (!recipient.connection.hasChannel(SkinSyncProtocol.ServerStateMetaPayload.ID)) return;

		UUID recipientId = recipient.getUUID();
		for (Map.Entry<UUID, PlayerState> entry : PLAYER_STATES.entrySet()) {
			if (entry.getKey().equals(recipientId)) continue;
			PlayerState state = entry.getValue();
			// If the blob is missing, queueState sends the meta packet only.
			byte[] blob = state.original ? null : BLOBS.get(state.hash);
			queueState(recipient, entry.getKey(), state, blob);
		}
	}

	private static void broadcastState(MinecraftServer server, UUID sourceId, PlayerState state, byte[] blob) {
		for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
			if (recipient.getUUID().equals(sourceId)) continue;
			// Players not yet in SYNC_CLIENTS are skipped here; they get this state from the
			// snapshot sent with their first meta packet.
			if (SYNC_CLIENTS.contains(recipient.getUUID()) && recipient.connection.hasChannel(SkinSyncProtocol.ServerStateMetaPayload.ID)) {
				queueState(recipient, sourceId, state, blob);
			}
		}
	}

	private static void queueState(ServerPlayer recipient, UUID sourceId, PlayerState state, byte[] blob) {
		// Drops any older pending transfer for the same pair, so a recipient downloads only the
		// newest skin of each source.
		removeOutbound(recipient.getUUID(), sourceId);
		// Original states advertise zero chunks.
		PacketDistributor.sendToPlayer(recipient, new SkinSyncProtocol.ServerStateMetaPayload(SkinSyncProtocol.PROTOCOL_VERSION, sourceId, state.original, state.model, state.transparency, state.showCape, state.hash, state.totalBytes, state.original ? 0 : SkinSyncProtocol.chunkCount(state.totalBytes)));
		// Bytes are queued only when the blob matches the advertised size.
		if (!state.original && blob != null && blob.length == state.totalBytes) {
			OUTBOUND.addLast(new OutboundTransfer(recipient.getUUID(), sourceId, state.hash, blob));
		}
	}

	// Sends a limited number of chunks per tick, round-robin over pending transfers
	private static void flushOutbound(MinecraftServer server) {
		int budget = MAX_OUTBOUND_CHUNKS_PER_TICK;
		// Every poll uses one unit of budget, even for a skipped transfer, so a tick sends at most
		// MAX_OUTBOUND_CHUNKS_PER_TICK chunks.
		while (budget-- > 0 && !OUTBOUND.isEmpty()) {
			OutboundTransfer transfer = OUTBOUND.pollFirst();
			ServerPlayer recipient = server.getPlayerList().getPlayer(transfer.recipientId);
			PlayerState current = PLAYER_STATES.get(transfer.sourceId);
			// Dropped without requeue when the recipient left, or when the source is gone, went
			// original or changed skin since queueing.
			if (recipient == null || current == null || current.original || !current.hash.equals(transfer.hash)) continue;
			if (!SYNC_CLIENTS.contains(transfer.recipientId) || !recipient.connection.hasChannel(SkinSyncProtocol.ServerSkinChunkPayload.ID)) continue;

			byte[] chunk = transfer.nextChunk();
			if (chunk != null) {
				// nextChunk has already advanced nextIndex, hence the minus one.
				PacketDistributor.sendToPlayer(recipient, new SkinSyncProtocol.ServerSkinChunkPayload(transfer.sourceId, transfer.hash, transfer.nextIndex - 1, chunk));
			}
			if (!transfer.done()) {
				OUTBOUND.addLast(transfer);
			}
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
	 * A blob survives while any player state still references its hash, so two players sharing a
	 * skin keep it until both change.
	 */
	private static void cleanupUnusedBlobs() {
		Set<String> used = new HashSet<>();
		for (PlayerState state : PLAYER_STATES.values()) {
			if (!state.original && state.hash != null && !state.hash.isBlank()) used.add(state.hash);
		}
		BLOBS.keySet().removeIf(hash -> !used.contains(hash));
	}

	private static boolean validModel(int model) {
		return model >= SkinSyncProtocol.MODEL_AUTO && model <= SkinSyncProtocol.MODEL_SLIM;
	}

	private static String normalizeHash(String value) {
		// Accepts exactly 64 hex digits in either case and returns them lowercased, matching
		// sha256Hex output and BLOBS keys.
		if (value == null || value.length() != 64) return null;
		String lower = value.toLowerCase(Locale.ROOT);
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return null;
		}
		return lower;
	}

	private static boolean isSupportedPng(byte[] bytes) {
		// 24 bytes cover the PNG signature, the IHDR length and type, then width and height.
		if (bytes == null || bytes.length < 24) return false;
		byte[] signature = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
		for (int i = 0; i < signature.length; i++) {
			if (bytes[i] != signature[i]) return false;
		}
		// The first chunk type must be IHDR, as the PNG standard requires.
		if (bytes[12] != 0x49 || bytes[13] != 0x48 || bytes[14] != 0x44 || bytes[15] != 0x52) return false;

		// IHDR stores width and height as big-endian 32-bit values at offsets 16 and 20.
		int width = readInt(bytes, 16);
		int height = readInt(bytes, 20);
		return isSupportedSize(width, height);
	}

	// Square or 2:1 skins, width 64..2048 at a power-of-two scale of 64
	private static boolean isSupportedSize(int width, int height) {
		if (width <= 0 || height <= 0) return false;
		if (width == height) {
			// For example 128x128 gives scale 2 and passes, while 192x192 gives scale 3, not a
			// power of two, and fails.
			if (width < 64 || width > 2048 || width % 64 != 0) return false;
			int scale = width / 64;
			return (scale & (scale - 1)) == 0;
		}
		// For example 128x64 is accepted as a 2:1 skin, with the same width limits as square ones.
		if (width == height * 2) {
			if (width < 64 || width > 2048 || width % 64 != 0) return false;
			int scale = width / 64;
			return (scale & (scale - 1)) == 0;
		}
		return false;
	}

	private static int readInt(byte[] bytes, int offset) {
		// Big-endian; a value with the top bit set comes out negative, which isSupportedSize
		// rejects.
		return ((bytes[offset] & 0xFF) << 24)
				| ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8)
				| (bytes[offset + 3] & 0xFF);
	}

	private static String sha256Hex(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(bytes);
			StringBuilder out = new StringBuilder(64);
			for (byte b : hash) {
				// Two lowercase hex digits per byte, high nibble first, giving 64 characters for
				// the 32-byte digest.
				out.append(Character.forDigit((b >>> 4) & 0xF, 16));
				out.append(Character.forDigit(b & 0xF, 16));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * For original skins hash is empty and totalBytes is 0.
	 */
	private record PlayerState(boolean original, int model, boolean transparency, boolean showCape, String hash, int totalBytes) {
	}

	private static final class IncomingTransfer {
		private final String hash;
		private final int model;
		private final boolean transparency;
		private final boolean showCape;
		private final int totalBytes;
		/**
		 * One slot per expected chunk, null until that index is accepted, which makes duplicates
		 * detectable.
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

		private boolean accept(int index, byte[] data) {
			if (index < 0 || index >= chunks.length || data == null || data.length == 0 || data.length > SkinSyncProtocol.CHUNK_SIZE) return false;
			if (chunks[index] != null) return false;
			// Only the last chunk may be short. With 150000 bytes in 3 chunks, the last must be
			// 150000 - 2*65536 = 18928 bytes.
			int expectedLength = index == chunks.length - 1 ? totalBytes - (chunks.length - 1) * SkinSyncProtocol.CHUNK_SIZE : SkinSyncProtocol.CHUNK_SIZE;
			if (data.length != expectedLength) return false;
			chunks[index] = Arrays.copyOf(data, data.length);
			receivedBytes += data.length;
			receivedChunks++;
			return receivedBytes <= totalBytes;
		}

		private boolean complete() {
			// Both counts must match, so a transfer with any slot still empty is never complete.
			return receivedChunks == chunks.length && receivedBytes == totalBytes;
		}

		private byte[] join() {
			if (!complete()) return null;
			byte[] out = new byte[totalBytes];
			int offset = 0;
			for (byte[] chunk : chunks) {
				// Each chunk is copied at the running offset, in index order.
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
		/**
		 * Index of the next chunk to send; flushOutbound also reads it to label the packet just
		 * sent.
		 */
		private int nextIndex;

		private OutboundTransfer(UUID recipientId, UUID sourceId, String hash, byte[] bytes) {
			this.recipientId = recipientId;
			this.sourceId = sourceId;
			this.hash = hash;
			this.bytes = bytes;
		}

		private byte[] nextChunk() {
			if (done()) return null;
			// For example, a 150000-byte blob gives chunks at offsets 0, 65536 and 131072, the last
			// being 18928 bytes long.
			int offset = nextIndex * SkinSyncProtocol.CHUNK_SIZE;
			int length = Math.min(SkinSyncProtocol.CHUNK_SIZE, bytes.length - offset);
			byte[] chunk = Arrays.copyOfRange(bytes, offset, offset + length);
			nextIndex++;
			return chunk;
		}

		private boolean done() {
			// Uses the same chunkCount formula as the meta packet, so the recipient gets exactly
			// the announced number of chunks.
			return nextIndex >= SkinSyncProtocol.chunkCount(bytes.length);
		}
	}
}
