/*
 * Wires the skin sync mod into NeoForge. The constructor hooks payload registration onto the mod
 * bus and the server tick, logout and stop handlers onto the game bus. On the client it also calls
 * SkinSyncClient.tick after every client tick. Registration sends both client-to-server payload
 * types to the server handlers. It then registers the two server-to-client types with real client
 * handlers or, on a dedicated server, with empty ones, so both sides register the same four
 * payload types.
 */
package com.melmevik.skinshift.neoforge;

import com.melmevik.skinshift.net.SkinSyncProtocol;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("skinshift")
public final class SkinShiftNeoForge {
    /**
     * The physical side the mod was loaded on, kept because payload registration runs later from
     * the mod bus and must branch on it.
     */
    private final Dist dist;

    public SkinShiftNeoForge(IEventBus modBus, Dist dist) {
        this.dist = dist;
        modBus.addListener(this::registerPayloads);

        NeoForge.EVENT_BUS.addListener(SkinSyncServer::onServerTick);
        NeoForge.EVENT_BUS.addListener(SkinSyncServer::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(SkinSyncServer::onServerStopped);
        // The upload pump runs on the client only, guarded by Dist like the client payload handlers.
        if (dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> SkinSyncClient.tick(Minecraft.getInstance()));
        }
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection go ahead when the other side lacks this channel, which is
        // why SkinSyncClient checks hasChannel before sending anything.
        PayloadRegistrar registrar = event.registrar("2").optional();

        registrar.playToServer(
                SkinSyncProtocol.ClientStateMetaPayload.ID,
                SkinSyncProtocol.ClientStateMetaPayload.CODEC,
                SkinSyncServer::receiveMeta
        );
        registrar.playToServer(
                SkinSyncProtocol.ClientSkinChunkPayload.ID,
                SkinSyncProtocol.ClientSkinChunkPayload.CODEC,
                SkinSyncServer::receiveChunk
        );

        // The lambdas in registerClientPayloads name SkinSyncClient, so that method is reached
        // only when dist is CLIENT.
        if (dist == Dist.CLIENT) {
            registerClientPayloads(registrar);
        } else {
            registerDedicatedServerOutboundPayloads(registrar);
        }
    }

    private static void registerClientPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(
                SkinSyncProtocol.ServerStateMetaPayload.ID,
                SkinSyncProtocol.ServerStateMetaPayload.CODEC,
                (payload, context) -> SkinSyncClient.receiveMeta(payload, context)
        );
        registrar.playToClient(
                SkinSyncProtocol.ServerSkinChunkPayload.ID,
                SkinSyncProtocol.ServerSkinChunkPayload.CODEC,
                (payload, context) -> SkinSyncClient.receiveChunk(payload, context)
        );
    }

    private static void registerDedicatedServerOutboundPayloads(PayloadRegistrar registrar) {
        // Keep these S2C payload types known by a dedicated server. Their handlers do nothing,
        // so no client-only class is referenced here.
        registrar.playToClient(
                SkinSyncProtocol.ServerStateMetaPayload.ID,
                SkinSyncProtocol.ServerStateMetaPayload.CODEC,
                (payload, context) -> {
                }
        );
        registrar.playToClient(
                SkinSyncProtocol.ServerSkinChunkPayload.ID,
                SkinSyncProtocol.ServerSkinChunkPayload.CODEC,
                (payload, context) -> {
                }
        );
    }
}
