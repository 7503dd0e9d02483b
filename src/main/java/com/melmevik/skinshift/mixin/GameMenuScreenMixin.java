/*
 * Adds a skin-screen button and a live skin preview to the pause menu once its own init has
 * finished. It finds the bottom button row and measures that row's horizontal span. The button
 * goes right of the row if it fits there, else to its left, else above the row at the right
 * margin. The preview is then sized from the GUI scale and stacked above the button, centered on
 * it.
 */
package com.melmevik.skinshift.mixin;

import com.melmevik.skinshift.client.SkinLibrary;
import com.melmevik.skinshift.client.SkinShiftScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class GameMenuScreenMixin extends Screen {

    /**
     * Reassigned each time init runs.
     */
    @Unique private PlayerSkinWidget skinshift$pausePreview;

    protected GameMenuScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void skinshift$addMenuControls(CallbackInfo ci) {
        PauseScreen self = (PauseScreen) (Object) this;
        Component label = Component.translatable("skinshift.title.button");
        int rowY = skinshift$findBottomRowY();
        int[] row = skinshift$findRowBounds(rowY);
        int edgeMargin = 8;
        int rowGap = 4;
        // The width is at least 76 or the label width plus 18, and prefers a sixth of the screen
        // capped at 110; with width 427 and a 50-pixel label, 427 / 6 = 71, so both minimumWidth
        // and preferredWidth come out at 76.
        int minimumWidth = Math.max(76, font.width(label) + 18);
        int preferredWidth = Math.min(110, Math.max(minimumWidth, width / 6));
        int rightSpace = Math.max(0, width - edgeMargin - (row[1] + rowGap));
        int leftSpace = Math.max(0, row[0] - rowGap - edgeMargin);
        int buttonX;
        int buttonY = rowY;
        int buttonWidth;

        // Example on width 427 with the fallback row 111..315: rightSpace is 427 - 8 - 319 = 100,
        // so the button sits at x 319 with width 76.
        if (rightSpace >= minimumWidth) {
            buttonWidth = Math.min(preferredWidth, rightSpace);
            buttonX = row[1] + rowGap;
        } else if (leftSpace >= minimumWidth) {
            buttonWidth = Math.min(preferredWidth, leftSpace);
            buttonX = row[0] - rowGap - buttonWidth;
        } else {
            // Neither side has room, so the button moves to the right margin, 24 pixels above the
            // bottom row, with its top kept at y 8 or lower on screen.
            buttonWidth = Math.min(preferredWidth, Math.max(minimumWidth, width - edgeMargin * 2));
            buttonX = Math.max(edgeMargin, width - edgeMargin - buttonWidth);
            buttonY = Math.max(8, rowY - 24);
        }

        addRenderableWidget(Button.builder(label,
                        button -> Minecraft.getInstance().gui.setScreen(new SkinShiftScreen(self)))
                .bounds(buttonX, buttonY, buttonWidth, 20)
                .build());
        skinshift$addPausePreview(buttonX, buttonY, buttonWidth);
    }

    @Unique
    private int skinshift$findBottomRowY() {
        String returnToMenu = Component.translatable("menu.returnToMenu").getString();
        String disconnect = Component.translatable("menu.disconnect").getString();
        int bestY = -1;
        for (GuiEventListener element : children()) {
            if (element instanceof Button button && button.getHeight() <= 24) {
                String message = button.getMessage().getString();
                // The first short button showing return-to-menu or disconnect decides the row at
                // once; otherwise the lowest short button seen is used.
                if (message.equals(returnToMenu) || message.equals(disconnect)) {
                    return button.getY();
                }
                bestY = Math.max(bestY, button.getY());
            }
        }
        // Used only when no button up to 24 pixels tall exists.
        return bestY >= 0 ? bestY : Math.max(8, height / 2 + 72);
    }

    @Unique
    private int[] skinshift$findRowBounds(int rowY) {
        int minX = width;
        int maxRight = 0;
        boolean found = false;
        for (GuiEventListener element : children()) {
            // Any widget within one pixel of the row and at most 24 tall counts, not only buttons.
            if (element instanceof AbstractWidget widget
                    && Math.abs(widget.getY() - rowY) <= 1
                    && widget.getHeight() <= 24) {
                minX = Math.min(minX, widget.getX());
                maxRight = Math.max(maxRight, widget.getX() + widget.getWidth());
                found = true;
            }
        }
        // With nothing on the row, a 204-pixel span centered on the screen is assumed.
        if (!found) {
            int vanillaLeft = width / 2 - 102;
            return new int[] { vanillaLeft, width / 2 + 102 };
        }
        return new int[] { minX, maxRight };
    }

    @Unique
    private void skinshift$addPausePreview(int buttonX, int buttonY, int buttonWidth) {
        Minecraft client = Minecraft.getInstance();
        double guiScale = Math.max(1.0, client.getWindow().getGuiScale());
        // Only GUI scales above 3 enlarge the preview; scale 5 gives boost 2, width 90 + 14 = 104
        // and preferred height 122 + 20 = 142.
        int scaleBoost = (int) Math.round(Math.max(0.0, guiScale - 3.0));
        int desiredWidth = 90 + Math.min(22, scaleBoost * 7);
        int previewWidth = Math.max(72, Math.min(Math.min(110, desiredWidth), buttonWidth + 12));
        int preferredHeight = 122 + Math.min(30, scaleBoost * 10);
        // minimumTop is height / 7 clamped to 26..56; for height 240 it is 34, so a button at y
        // 160 leaves 160 - 6 - 34 = 120 pixels, giving a preview 120 tall at y 34.
        int minimumTop = Math.max(26, Math.min(56, height / 7));
        int availableHeight = Math.max(0, buttonY - 6 - minimumTop);
        int previewHeight;
        int previewY;
        if (availableHeight >= 86) {
            previewHeight = Math.min(preferredHeight, availableHeight);
            previewY = buttonY - 6 - previewHeight;
        } else {
            // In the cramped case the preview is at least 76 tall with its top at y 4 or lower on
            // screen, so it may extend above minimumTop.
            previewHeight = Math.max(76, Math.min(preferredHeight, buttonY - 10));
            previewY = Math.max(4, buttonY - 6 - previewHeight);
        }
        int previewX = buttonX + (buttonWidth - previewWidth) / 2;
        previewX = Math.max(2, Math.min(previewX, width - previewWidth - 2));

        // SkinLibrary.get() is evaluated once here; the bound method reference then calls
        // selectedTextures on that instance each time the widget needs a skin.
        skinshift$pausePreview = new PlayerSkinWidget(
                previewWidth,
                previewHeight,
                client.getEntityModels(),
                SkinLibrary.get()::selectedTextures
        );
        skinshift$pausePreview.setX(previewX);
        skinshift$pausePreview.setY(previewY);
        addRenderableWidget(skinshift$pausePreview);
    }
}
