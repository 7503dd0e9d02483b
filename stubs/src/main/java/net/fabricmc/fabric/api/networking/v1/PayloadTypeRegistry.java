// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.net.Payloads;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(Payloads.TO_SERVER);
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(Payloads.TO_CLIENT);

    private final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs;

    private PayloadTypeRegistry(Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs) {
        this.codecs = codecs;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Fabric API's register returns the type paired with its codec; this stub returns nothing.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        Payloads.register(codecs, type, codec);
    }
}
