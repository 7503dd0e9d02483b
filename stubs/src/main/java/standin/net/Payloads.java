// Stand-in network: the custom payload channels both loaders' stand-ins register (codecs by direction, receivers by side).
package standin.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Payloads {
    /**
     * Codecs by payload id, client to server and server to client.
     */
    public static final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> TO_CLIENT = new ConcurrentHashMap<>();
    /**
     * Receivers by payload id: the server's are called on the server thread, the client's on its network thread.
     */
    public static final Map<String, ServerReceiver> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    public static final Map<String, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    private Payloads() {
    }

    public static <T extends CustomPacketPayload> void register(Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs,
                                                                CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id().toString(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    @SuppressWarnings("unchecked")
    static void encode(Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs,
                       RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id().toString());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for this direction");
        }
        codec.encode(buf, payload);
    }

    public interface ServerReceiver {
        void receive(CustomPacketPayload payload, ServerPlayer player, MinecraftServer server);
    }
}
