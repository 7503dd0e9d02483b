// Stand-in for the game's ClientPacketListener: the client's end of its connection to a server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.net.Connection;

public class ClientPacketListener {
    private final Connection link;

    public ClientPacketListener(Connection link) {
        this.link = link;
    }

    /**
     * True when the server has a handler for this payload type.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return link.hasChannel(type);
    }

    public void send(CustomPacketPayload payload) {
        link.sendPayload(payload);
    }
}
