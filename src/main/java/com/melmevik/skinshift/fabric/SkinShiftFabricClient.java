/*
 * Client entry point that only installs the client-side skin-sync handlers.
 */
package com.melmevik.skinshift.fabric;

import net.fabricmc.api.ClientModInitializer;

public final class SkinShiftFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        SkinSyncClient.register();
    }
}
