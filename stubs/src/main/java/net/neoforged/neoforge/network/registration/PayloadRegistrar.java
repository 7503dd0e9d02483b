// Stand-in for NeoForge's PayloadRegistrar: registers a payload type's codec and handler for one direction.
package net.neoforged.neoforge.network.registration;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.net.Payloads;

/**
 * Handlers run on the receiving side's main thread. The stand-in network lets a connection go
 * ahead whatever channels the other side has, as optional() asks; the version is not compared.
 */
public class PayloadRegistrar {
    public PayloadRegistrar optional() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                         IPayloadHandler<T> handler) {
        Payloads.register(Payloads.TO_SERVER, type, codec);
        Payloads.SERVER_RECEIVERS.put(type.id().toString(), (payload, player, server) -> handler.handle((T) payload, () -> player));
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                         IPayloadHandler<T> handler) {
        Payloads.register(Payloads.TO_CLIENT, type, codec);
        Payloads.CLIENT_RECEIVERS.put(type.id().toString(), payload -> {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> handler.handle((T) payload, () -> (Object) client.player instanceof Player player ? player : null));
        });
        return this;
    }
}
