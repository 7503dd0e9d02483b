// Stand-in for Fabric API's ServerPlayConnectionEvents: a player's connection to the server ended.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    /**
     * Fabric API also has INIT and JOIN events; this stub has only DISCONNECT.
     */
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, server) -> listeners.forEach(l -> l.onDisconnect(handler, server)));

    private ServerPlayConnectionEvents() {
    }

    public interface Disconnect {
        void onDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
