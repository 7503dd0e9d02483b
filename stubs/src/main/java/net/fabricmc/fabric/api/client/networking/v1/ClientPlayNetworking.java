// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers and sends to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.net.Payloads;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /**
     * The handler is called on the client's network thread, not the client thread.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Payloads.CLIENT_RECEIVERS.put(type.id().toString(), payload -> handler.receive((T) payload, new Context(Minecraft.getInstance())));
    }

    /**
     * True when connected to a server that has a handler for this payload type.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(type);
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("no server connection to send on");
        }
        connection.send(payload);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
