// Stand-in for NeoForge's ClientPacketDistributor: sends payloads from the client.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    /**
     * This takes one payload, while NeoForge's method also accepts extra payloads to send with it.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("no server connection to send on");
        }
        connection.send(payload);
    }
}
