/*
 * Registers the four skin-sync payload types with Fabric's play-phase registry, two for each
 * direction, and then starts the server-side sync handlers, so those handlers can send and receive
 * these payloads.
 */
package com.melmevik.skinshift.fabric;

import com.melmevik.skinshift.net.SkinSyncProtocol;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class SkinShiftFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(SkinSyncProtocol.ClientStateMetaPayload.ID, SkinSyncProtocol.ClientStateMetaPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SkinSyncProtocol.ClientSkinChunkPayload.ID, SkinSyncProtocol.ClientSkinChunkPayload.CODEC);
        // The clientbound types are registered here as well, so a client running this initializer
        // can decode what the server sends.
        PayloadTypeRegistry.clientboundPlay().register(SkinSyncProtocol.ServerStateMetaPayload.ID, SkinSyncProtocol.ServerStateMetaPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinSyncProtocol.ServerSkinChunkPayload.ID, SkinSyncProtocol.ServerSkinChunkPayload.CODEC);
        SkinSyncServer.register();
    }
}
