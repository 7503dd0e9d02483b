/*
 * Defines the packet formats for syncing skins between client and server in a Minecraft mod. A
 * metadata packet carries skin settings, a hash, the total byte size and the chunk count, and the
 * skin bytes travel separately in chunk packets of at most CHUNK_SIZE bytes each. The
 * client-to-server records carry only the sender's data, while the server-to-client variants also
 * carry a player UUID. Each record pairs a private buffer constructor with a private write method
 * through CustomPacketPayload.codec, so the field order in write must exactly match the read order
 * in the constructor.
 */
package com.melmevik.skinshift.net;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class SkinSyncProtocol {

    public static final int PROTOCOL_VERSION = 2;
    /**
     * Equals 33,554,432 bytes, which at CHUNK_SIZE amounts to 512 chunks.
     */
    public static final int MAX_SKIN_BYTES = 32 * 1024 * 1024;
    /**
     * Equals 65,536 bytes; the chunk decoders pass it to readByteArray, so an incoming chunk
     * longer than this fails to decode.
     */
    public static final int CHUNK_SIZE = 64 * 1024;
    /**
     * Bounds the hash string on both encode and decode, so a longer hash fails writeUtf on the
     * sending side.
     */
    public static final int MAX_HASH_LENGTH = 64;

    /**
     * Values carried in the model field of both metadata payloads.
     */
    public static final int MODEL_AUTO = 0;
    public static final int MODEL_CLASSIC = 1;
    public static final int MODEL_SLIM = 2;

    private SkinSyncProtocol() {
    }

    /**
     * Computes the ceiling of totalBytes divided by CHUNK_SIZE. For example, 65,537 bytes gives
     * (65,537 + 65,535) / 65,536 = 2 chunks, while exactly 65,536 bytes gives 1 chunk. Zero or
     * negative sizes give 0.
     */
    public static int chunkCount(int totalBytes) {
        if (totalBytes <= 0) {
            return 0;
        }
        return (totalBytes + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    public record ClientStateMetaPayload(
            int protocol,
            boolean original,
            int model,
            boolean transparency,
            boolean showCape,
            String hash,
            int totalBytes,
            int chunks
    ) implements CustomPacketPayload {
        /**
         * The identifier differs from the server-to-client one, so each direction registers its
         * own packet type.
         */
        public static final Type<ClientStateMetaPayload> ID = new Type<>(
                Identifier.fromNamespaceAndPath("skinshift", "sync_state_v2_c2s")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientStateMetaPayload> CODEC = CustomPacketPayload.codec(
                ClientStateMetaPayload::write,
                ClientStateMetaPayload::new
        );

        /**
         * Reads fields in the same order that write emits them; reordering either side corrupts
         * every field after the change.
         */
        private ClientStateMetaPayload(RegistryFriendlyByteBuf buf) {
            this(
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(MAX_HASH_LENGTH),
                    buf.readVarInt(),
                    buf.readVarInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(protocol);
            buf.writeBoolean(original);
            buf.writeVarInt(this.model);
            buf.writeBoolean(transparency);
            buf.writeBoolean(showCape);
            // A null hash is sent as an empty string, so the receiver sees "" rather than null.
            buf.writeUtf(hash == null ? "" : hash, MAX_HASH_LENGTH);
            buf.writeVarInt(totalBytes);
            buf.writeVarInt(chunks);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ServerStateMetaPayload(
            int protocol,
            UUID playerId,
            boolean original,
            int model,
            boolean transparency,
            boolean showCape,
            String hash,
            int totalBytes,
            int chunks
    ) implements CustomPacketPayload {
        public static final Type<ServerStateMetaPayload> ID = new Type<>(
                Identifier.fromNamespaceAndPath("skinshift", "sync_state_v2_s2c")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerStateMetaPayload> CODEC = CustomPacketPayload.codec(
                ServerStateMetaPayload::write,
                ServerStateMetaPayload::new
        );

        /**
         * The layout matches the client metadata packet, except that the UUID sits directly after
         * the protocol number.
         */
        private ServerStateMetaPayload(RegistryFriendlyByteBuf buf) {
            this(
                    buf.readVarInt(),
                    buf.readUUID(),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(MAX_HASH_LENGTH),
                    buf.readVarInt(),
                    buf.readVarInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(protocol);
            buf.writeUUID(playerId);
            buf.writeBoolean(original);
            buf.writeVarInt(this.model);
            buf.writeBoolean(transparency);
            buf.writeBoolean(showCape);
            // A null hash is sent as an empty string, matching the client metadata packet.
            buf.writeUtf(hash == null ? "" : hash, MAX_HASH_LENGTH);
            buf.writeVarInt(totalBytes);
            buf.writeVarInt(chunks);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ClientSkinChunkPayload(String hash, int index, byte[] data) implements CustomPacketPayload {
        public static final Type<ClientSkinChunkPayload> ID = new Type<>(
                Identifier.fromNamespaceAndPath("skinshift", "sync_chunk_v2_c2s")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientSkinChunkPayload> CODEC = CustomPacketPayload.codec(
                ClientSkinChunkPayload::write,
                ClientSkinChunkPayload::new
        );

        private ClientSkinChunkPayload(RegistryFriendlyByteBuf buf) {
            // Decodes the hash, then the chunk index, then the raw bytes, each bounded by the same
            // limits that the write method uses.
            this(buf.readUtf(MAX_HASH_LENGTH), buf.readVarInt(), buf.readByteArray(CHUNK_SIZE));
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(hash, MAX_HASH_LENGTH);
            buf.writeVarInt(index);
            // The array is written with a length prefix, which lets the reader enforce the
            // CHUNK_SIZE bound.
            buf.writeByteArray(data);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ServerSkinChunkPayload(UUID playerId, String hash, int index, byte[] data) implements CustomPacketPayload {
        public static final Type<ServerSkinChunkPayload> ID = new Type<>(
                Identifier.fromNamespaceAndPath("skinshift", "sync_chunk_v2_s2c")
        );
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerSkinChunkPayload> CODEC = CustomPacketPayload.codec(
                ServerSkinChunkPayload::write,
                ServerSkinChunkPayload::new
        );

        private ServerSkinChunkPayload(RegistryFriendlyByteBuf buf) {
            // The UUID comes first and is followed by the same hash, index and data layout used by
            // the client chunk packet.
            this(buf.readUUID(), buf.readUtf(MAX_HASH_LENGTH), buf.readVarInt(), buf.readByteArray(CHUNK_SIZE));
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeUUID(playerId);
            buf.writeUtf(hash, MAX_HASH_LENGTH);
            buf.writeVarInt(index);
            // The data array must not exceed CHUNK_SIZE bytes, or the receiving readByteArray call
            // rejects it.
            buf.writeByteArray(data);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
