// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers and sends to players.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.net.Payloads;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * The handler is called on the server thread.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Returns nothing, where Fabric API returns false and keeps the earlier handler if the
        // type already has one.
        Payloads.SERVER_RECEIVERS.put(type.id().toString(), (payload, player, server) -> handler.receive((T) payload, new Context(player, server)));
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.hasChannel(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
