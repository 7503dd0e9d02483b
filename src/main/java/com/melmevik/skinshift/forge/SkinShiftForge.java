/*
 * Registers the mod's network channel and forwards server events to SkinSyncServer. The
 * constructor registers four message types on one SimpleChannel. Metadata and skin chunks sent
 * from client to server go to SkinSyncServer along with the sending player. Their server-to-client
 * counterparts go to SkinSyncClient, and only on the client distribution. Tick-end, logout and
 * server-stop events are passed to SkinSyncServer, and the static helpers let both sides send or
 * check the channel without holding it.
 */
package com.melmevik.skinshift.forge;

import com.melmevik.skinshift.net.SkinSyncProtocol.ClientSkinChunkPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ClientStateMetaPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ServerSkinChunkPayload;
import com.melmevik.skinshift.net.SkinSyncProtocol.ServerStateMetaPayload;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod("skinshift")
public final class SkinShiftForge {
    private static final String NETWORK_VERSION = "2";
    /**
     * Both acceptance predicates return true, so the handshake never rejects a peer over the
     * channel version string; whether the server really has the channel is checked later through
     * canSyncWithServer.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("skinshift", "sync_v2"),
            () -> NETWORK_VERSION,
            version -> true,
            version -> true);

    public SkinShiftForge() {
        registerNetwork();
        MinecraftForge.EVENT_BUS.addListener(this::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopped);
    }

    private static void registerNetwork() {
        // Discriminators follow registration order, 0 to 3, so both sides must register the same
        // types in this same order or packets would decode as the wrong type.
        int id = 0;
        CHANNEL.messageBuilder(ClientStateMetaPayload.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClientStateMetaPayload::write)
                .decoder(ClientStateMetaPayload::read)
                .consumerMainThread(SkinShiftForge::handleClientMeta)
                .add();

        CHANNEL.messageBuilder(ClientSkinChunkPayload.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClientSkinChunkPayload::write)
                .decoder(ClientSkinChunkPayload::read)
                .consumerMainThread(SkinShiftForge::handleClientChunk)
                .add();

        CHANNEL.messageBuilder(ServerStateMetaPayload.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerStateMetaPayload::write)
                .decoder(ServerStateMetaPayload::read)
                .consumerMainThread(SkinShiftForge::handleServerMeta)
                .add();

        CHANNEL.messageBuilder(ServerSkinChunkPayload.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerSkinChunkPayload::write)
                .decoder(ServerSkinChunkPayload::read)
                .consumerMainThread(SkinShiftForge::handleServerChunk)
                .add();
    }

    /**
     * Runs on the server main thread; when getSender is null the payload is dropped but still
     * marked handled.
     */
    private static void handleClientMeta(ClientStateMetaPayload payload, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) SkinSyncServer.receiveMeta(payload, player);
        context.setPacketHandled(true);
    }

    private static void handleClientChunk(ClientSkinChunkPayload payload, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) SkinSyncServer.receiveChunk(payload, player);
        context.setPacketHandled(true);
    }

    private static void handleServerMeta(ServerStateMetaPayload payload, Supplier<NetworkEvent.Context> supplier) {
        // DistExecutor keeps SkinSyncClient from being reached on a dedicated server, where this
        // payload is simply marked handled and ignored.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SkinSyncClient.receiveMeta(payload));
        supplier.get().setPacketHandled(true);
    }

    private static void handleServerChunk(ServerSkinChunkPayload payload, Supplier<NetworkEvent.Context> supplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SkinSyncClient.receiveChunk(payload));
        supplier.get().setPacketHandled(true);
    }

    /**
     * ServerTickEvent fires in both START and END phases, so filtering to END runs the server sync
     * once per tick.
     */
    private void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) SkinSyncServer.onServerTick(event.getServer());
    }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SkinSyncServer.onPlayerLoggedOut(event);
    }

    private void onServerStopped(ServerStoppedEvent event) {
        SkinSyncServer.onServerStopped();
    }

    /**
     * True only when a client exists, its m_91403_() is non-null and the remote side of that
     * connection has this channel; SkinSyncClient checks this every tick before syncing.
     */
    public static boolean canSyncWithServer(Minecraft client) {
        return client != null
                && client.m_91403_() != null
                && CHANNEL.isRemotePresent(client.m_91403_().m_104910_());
    }

    public static void sendToServer(Object payload) {
        CHANNEL.sendToServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, Object payload) {
        // Targets just this player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }
}
