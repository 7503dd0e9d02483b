/*
 * Checks the skin-sync payload codecs by encoding into one buffer and decoding a new buffer over
 * its bytes. It also checks the chunk-size limit on decode and how chunkCount rounds.
 */
package com.melmevik.skinshift.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class SkinSyncProtocolTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "ab".repeat(32);

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(out.toByteArray());
        T read = codec.decode(in);
        // Decoding must consume exactly what encoding wrote; a single leftover byte fails the
        // test.
        assertEquals(0, in.readableBytes());
        return read;
    }

    @Test
    void metaPayloadsRoundTripAndNullHashTravelsAsEmpty() {
        var client = new SkinSyncProtocol.ClientStateMetaPayload(2, false, 2, true, false, HASH, 150000, 3);
        assertEquals(client, roundTrip(SkinSyncProtocol.ClientStateMetaPayload.CODEC, client));
        var server = new SkinSyncProtocol.ServerStateMetaPayload(2, UUID.randomUUID(), true, 0, false, true, null, 0, 0);
        // A null hash is written as empty. The decoded record therefore differs from the one sent,
        // so only its hash is compared.
        assertEquals("", roundTrip(SkinSyncProtocol.ServerStateMetaPayload.CODEC, server).hash());
    }

    @Test
    void chunkPayloadsRoundTripUpToOneChunkAndRefuseMore() {
        byte[] data = new byte[SkinSyncProtocol.CHUNK_SIZE];
        // One non-zero byte makes the array comparison check content and not only length.
        data[7] = 42;
        var client = roundTrip(SkinSyncProtocol.ClientSkinChunkPayload.CODEC, new SkinSyncProtocol.ClientSkinChunkPayload(HASH, 1, data));
        assertEquals(1, client.index());
        assertArrayEquals(data, client.data());
        UUID id = UUID.randomUUID();
        var server = roundTrip(SkinSyncProtocol.ServerSkinChunkPayload.CODEC, new SkinSyncProtocol.ServerSkinChunkPayload(id, HASH, 4, data));
        assertEquals(id, server.playerId());
        assertArrayEquals(data, server.data());

        RegistryFriendlyByteBuf big = new RegistryFriendlyByteBuf();
        // Encoding a chunk one byte over CHUNK_SIZE goes through; the limit is enforced only when
        // decoding.
        SkinSyncProtocol.ClientSkinChunkPayload.CODEC.encode(big, new SkinSyncProtocol.ClientSkinChunkPayload(HASH, 0, new byte[SkinSyncProtocol.CHUNK_SIZE + 1]));
        assertThrows(RuntimeException.class, () -> SkinSyncProtocol.ClientSkinChunkPayload.CODEC.decode(new RegistryFriendlyByteBuf(big.toByteArray())));
    }

    @Test
    void chunkCountIsZeroForEmptyAndRoundsUp() {
        assertEquals(0, SkinSyncProtocol.chunkCount(0));
        // One byte past a full chunk needs a second one: CHUNK_SIZE + 1 gives 2.
        assertEquals(2, SkinSyncProtocol.chunkCount(SkinSyncProtocol.CHUNK_SIZE + 1));
    }
}
