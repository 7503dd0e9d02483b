// Stand-in for the game's ServerGamePacketListenerImpl: the server's end of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.net.Connection;

public class ServerGamePacketListenerImpl {
    private final Connection link;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection link, ServerPlayer player) {
        this.link = link;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /**
     * True when the player's client has a handler for this payload type.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return link.hasChannel(type);
    }

    public void send(CustomPacketPayload payload) {
        link.sendPayload(payload);
    }

    public Connection link() {
        return link;
    }
}
