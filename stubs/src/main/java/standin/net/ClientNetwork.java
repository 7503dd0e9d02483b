// Stand-in network: the client's end (connect / disconnect from the client's typed commands).
package standin.net;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientNetwork {
    private static Connection current;

    private ClientNetwork() {
    }

    /**
     * Opens the link and says hello; the join itself happens on the client thread once the server
     * accepts. Called on the client thread.
     */
    public static void connect(String host, int port) {
        disconnect();
        Minecraft client = Minecraft.getInstance();
        GameProfile profile = client.getGameProfile();
        Connection link;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            link = new Connection(socket, true);
        } catch (IOException e) {
            System.out.println("connection failed: " + e.getMessage());
            return;
        }
        current = link;
        link.start("client network", new Listener(client, link, host + ":" + port));
        link.send(new RegistryFriendlyByteBuf().writeVarInt(Connection.HELLO).writeUtf(profile.name(), 16).writeUUID(profile.id()));
        link.sendChannels(Payloads.CLIENT_RECEIVERS.keySet());
    }

    public static void disconnect() {
        if (current != null) {
            current.close("disconnected");
            current = null;
        }
    }

    private static final class Listener implements Connection.Listener {
        private final Minecraft client;
        private final Connection link;
        private final String address;
        private final ClientPacketListener handler;
        private boolean joined;

        private Listener(Minecraft client, Connection link, String address) {
            this.client = client;
            this.link = link;
            this.address = address;
            this.handler = new ClientPacketListener(link);
        }

        @Override
        public void packet(int kind, RegistryFriendlyByteBuf buf) {
            switch (kind) {
                case Connection.JOINED -> client.execute(() -> {
                    if (link.isClosed()) {
                        return;
                    }
                    joined = true;
                    client.setConnection(handler);
                    System.out.println("joined " + address);
                    ClientPlayConnectionEvents.JOIN.invoker().onJoin(handler, ClientPlayNetworking::send, client);
                });
                case Connection.ADD_PLAYER -> {
                    var id = buf.readUUID();
                    String name = buf.readUtf(16);
                    client.execute(() -> client.addPlayer(id, name));
                }
                case Connection.REMOVE_PLAYER -> {
                    var id = buf.readUUID();
                    client.execute(() -> client.removePlayer(id));
                }
                default -> throw new IllegalStateException("unexpected packet kind " + kind);
            }
        }

        /**
         * Called on this connection's network thread.
         */
        @Override
        public void payload(String id, CustomPacketPayload payload) {
            Consumer<CustomPacketPayload> receiver = Payloads.CLIENT_RECEIVERS.get(id);
            if (receiver != null) {
                receiver.accept(payload);
            }
        }

        @Override
        public void closed(String reason) {
            client.execute(() -> {
                if (current == link) {
                    current = null;
                }
                System.out.println("disconnected: " + reason);
                if (joined && client.getConnection() == handler) {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onDisconnect(handler, client);
                    client.setConnection(null);
                }
            });
        }
    }
}
