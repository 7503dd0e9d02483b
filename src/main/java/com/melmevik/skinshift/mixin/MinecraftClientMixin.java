/*
 * Polls a configurable binding at the end of every client tick and opens the skin screen on the
 * press edge. The screen opens only when no other screen is shown and a player exists. The binding
 * is either a keyboard key code or an encoded mouse button, and -1 turns it off.
 */
package com.melmevik.skinshift.mixin;

import com.melmevik.skinshift.client.SkinLibrary;
import com.melmevik.skinshift.client.SkinShiftScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLMouse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {

    /**
     * Down state from the previous tick; holding the binding never reopens the screen.
     */
    @Unique private boolean skinshift$bindingWasDown;

    @Inject(method = "tick", at = @At("TAIL"))
    private void skinshift$optionalKeybind(CallbackInfo ci) {
        // Opens the skin screen when the configured key or mouse button is first pressed.
        Minecraft client = (Minecraft) (Object) this;
        int binding = SkinLibrary.get().openKeyCode();
        boolean down;
        if (binding == -1) {
            down = false;
        } else if (SkinLibrary.isMouseOpenBinding(binding)) {
            int mouseButton = SkinLibrary.decodeMouseOpenBinding(binding);
            // Mouse buttons 1 to 8 map to bits 0 to 7 of the SDL button mask, so button 2 tests 1
            // << 1 = 2.
            down = mouseButton > 0
                    && mouseButton <= 8
                    && (SDLMouse.SDL_GetMouseState(null, null) & (1 << (mouseButton - 1))) != 0;
        } else {
            down = InputConstants.isKeyDown(binding);
        }
        if (down && !skinshift$bindingWasDown && client.gui.screen() == null && client.player != null) {
            client.gui.setScreen(new SkinShiftScreen(null));
        }
        // Stored even when nothing opens, so a binding held while a menu is open only fires after
        // being released and pressed again.
        skinshift$bindingWasDown = down;
    }
}
