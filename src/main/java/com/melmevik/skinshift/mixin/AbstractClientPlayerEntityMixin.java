/*
 * Replaces the skin that getSkin returns for client player entities. The local player gets the
 * library's active override. Every other player gets an override looked up by UUID, passing along
 * the skin vanilla computed, from one sync client and then the other. When neither finds one, the
 * original return value stays unchanged.
 */
package com.melmevik.skinshift.mixin;

import com.melmevik.skinshift.client.SkinLibrary;
import com.melmevik.skinshift.fabric.SkinSyncClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerEntityMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void skinshift$skinOverride(CallbackInfoReturnable<PlayerSkin> cir) {
        Minecraft client = Minecraft.getInstance();
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        if (client.player != null && self == client.player) {
            PlayerSkin override = SkinLibrary.get().activeOverrideTextures();
            if (override != null) {
                cir.setReturnValue(override);
            }
        } else {
            PlayerSkin remote = SkinSyncClient.overrideFor(self.getUUID(), cir.getReturnValue());
            if (remote == null) {
                // Consulted only when the first sync client returns null, so the first one's entry
                // always takes precedence.
                remote = com.melmevik.skinshift.neoforge.SkinSyncClient.overrideFor(self.getUUID(), cir.getReturnValue());
            }
            if (remote != null) {
                cir.setReturnValue(remote);
            }
        }
    }
}
