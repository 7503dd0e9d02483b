// Stand-in for the game's dedicated server program: players connect over TCP on loopback, `stop` on its input stops it.
package standin.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import standin.host.Game;
import standin.net.Connection;
import standin.net.Payloads;

/**
 * Runs a server that listens on loopback only, unlike the game's dedicated server, which by
 * default binds every interface; a player joins by a hello naming its own id, with no session
 * check such as the game's server makes in online mode.
 */
public final class ServerMain {
    private ServerMain() {
    }

    public static void main(String[] args) throws IOException {
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        MinecraftServer server = new MinecraftServer();
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> accept(server, listener), "server accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Thread console = new Thread(() -> readCommands(server), "server console");
        console.setDaemon(true);
        console.start();
        System.out.println("server listening on " + listener.getLocalPort());

        server.runServer(() -> {
            try {
                listener.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
                player.connection.link().close("server stopped");
                leave(server, player);
            }
        });
        System.out.println("server stopped");
        System.exit(0);
    }

    private static void readCommands(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Only stop is understood here; the game's server console takes many more
                // commands.
                if (line.trim().equals("stop")) {
                    System.out.println("stopping server");
                    server.halt();
                    return;
                } else if (!line.isBlank()) {
                    System.out.println("unknown command: " + line.trim());
                }
            }
        } catch (IOException ignored) {
            // no more input: the server runs on until killed
        }
    }

    private static void accept(MinecraftServer server, ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Connection link = new Connection(socket, false);
                link.start("server network " + socket.getPort(), new Session(server, link));
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A player's connection: joins after its hello; every event and receiver runs on the server thread.
     */
    private static final class Session implements Connection.Listener {
        private final MinecraftServer server;
        private final Connection link;
        private ServerPlayer player;

        private Session(MinecraftServer server, Connection link) {
            this.server = server;
            this.link = link;
        }

        @Override
        public void packet(int kind, RegistryFriendlyByteBuf buf) {
            if (kind != Connection.HELLO) {
                throw new IllegalStateException("unexpected packet kind " + kind);
            }
            String name = buf.readUtf(16);
            UUID id = buf.readUUID();
            server.execute(() -> join(new GameProfile(id, name)));
        }

        @Override
        public void payload(String id, CustomPacketPayload payload) {
            Payloads.ServerReceiver receiver = Payloads.SERVER_RECEIVERS.get(id);
            if (receiver == null) {
                return;
            }
            server.execute(() -> {
                if (player == null || link.isClosed()) {
                    return;
                }
                try {
                    receiver.receive(payload, player, server);
                } catch (RuntimeException e) {
                    System.out.println("error handling " + id + " from " + player.getGameProfile().name() + ": " + e);
                    link.close("error handling " + id);
                }
            });
        }

        @Override
        public void closed(String reason) {
            server.execute(() -> {
                if (player != null) {
                    leave(server, player);
                }
            });
        }

        private void join(GameProfile profile) {
            if (player != null || link.isClosed()) {
                return;
            }
            // A second login with a listed id is refused here, while the game's server instead
            // disconnects the player already on and lets the new one in.
            if (server.getPlayerList().getPlayer(profile.id()) != null) {
                System.out.println(profile.name() + " refused: already on the server");
                link.close("already on the server");
                return;
            }
            player = new ServerPlayer(server.overworld(), profile);
            player.connection = new ServerGamePacketListenerImpl(link, player);
            link.sendChannels(Payloads.SERVER_RECEIVERS.keySet());
            link.send(new RegistryFriendlyByteBuf().writeVarInt(Connection.JOINED));
            RegistryFriendlyByteBuf added = playerPacket(Connection.ADD_PLAYER, player);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                link.send(playerPacket(Connection.ADD_PLAYER, other));
                other.connection.link().send(added);
            }
            server.getPlayerList().add(player);
            System.out.println(profile.name() + " joined the game");
        }
    }

    /**
     * Fires the loader's leave event while the player is still listed, then removes them and tells the others.
     */
    private static void leave(MinecraftServer server, ServerPlayer player) {
        if (!server.getPlayerList().getPlayers().contains(player)) {
            return;
        }
        if ("neoforge".equals(Game.loader())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        } else {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onDisconnect(player.connection, server);
        }
        server.getPlayerList().remove(player);
        RegistryFriendlyByteBuf removed = new RegistryFriendlyByteBuf().writeVarInt(Connection.REMOVE_PLAYER).writeUUID(player.getUUID());
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            other.connection.link().send(removed);
        }
        System.out.println(player.getGameProfile().name() + " left the game");
    }

    private static RegistryFriendlyByteBuf playerPacket(int kind, ServerPlayer player) {
        return new RegistryFriendlyByteBuf().writeVarInt(kind).writeUUID(player.getUUID()).writeUtf(player.getGameProfile().name(), 16);
    }
}
