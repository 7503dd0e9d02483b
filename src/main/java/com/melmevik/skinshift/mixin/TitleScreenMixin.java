/*
 * Adds a skin-screen button and a live skin preview to the title screen after its init finishes.
 * The button is placed beside the row that holds the options button, or above that row when
 * neither side has room. The preview is sized from the GUI scale and placed over the button,
 * centered on it. The steps mirror the pause-menu layout but use their own fallbacks, limits and a
 * final downward shift.
 */
package com.melmevik.skinshift.mixin;

import com.melmevik.skinshift.client.SkinLibrary;
import com.melmevik.skinshift.client.SkinShiftScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

    @Unique private PlayerSkinWidget skinshift$titlePreview;

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void skinshift$addTitleControls(CallbackInfo ci) {
        TitleScreen self = (TitleScreen) (Object) this;
        Component label = Component.translatable("skinshift.title.button");
        int rowY = skinshift$findBottomActionRowY();
        int[] row = skinshift$findRowBounds(rowY);
        int edgeMargin = 8;
        int rowGap = 4;
        int minimumWidth = Math.max(76, font.width(label) + 18);
        // Width stays between minimumWidth and the smaller of 110 and a sixth of the screen, never
        // below minimumWidth.
        int preferredWidth = Math.min(110, Math.max(minimumWidth, width / 6));
        int rightSpace = Math.max(0, width - edgeMargin - (row[1] + rowGap));
        int leftSpace = Math.max(0, row[0] - rowGap - edgeMargin);
        int buttonX;
        int buttonY = rowY;
        int buttonWidth;

        if (rightSpace >= minimumWidth) {
            buttonWidth = Math.min(preferredWidth, rightSpace);
            buttonX = row[1] + rowGap;
        } else if (leftSpace >= minimumWidth) {
            buttonWidth = Math.min(preferredWidth, leftSpace);
            buttonX = row[0] - rowGap - buttonWidth;
        } else {
            // Example on width 320 with the fallback row 36..284: both sides leave 24 pixels,
            // below 76, so a 76-wide button goes at x 320 - 8 - 76 = 236, one row above.
            buttonWidth = Math.min(preferredWidth, Math.max(minimumWidth, width - edgeMargin * 2));
            buttonX = Math.max(edgeMargin, width - edgeMargin - buttonWidth);
            buttonY = Math.max(8, rowY - 24);
        }

        addRenderableWidget(Button.builder(label,
                        button -> Minecraft.getInstance().gui.setScreen(new SkinShiftScreen(self)))
                .bounds(buttonX, buttonY, buttonWidth, 20)
                .build());
        skinshift$addTitlePreview(buttonX, buttonY, buttonWidth);
    }

    @Unique
    private int skinshift$findBottomActionRowY() {
        String optionsText = Component.translatable("menu.options").getString();
        // Used when no button carries the options label, keeping the row 46 pixels above the
        // bottom edge and at least at y 8.
        int fallback = Math.max(8, height - 46);
        for (GuiEventListener element : children()) {
            // Unlike the pause menu, any button height is accepted and only the options label is
            // matched.
            if (element instanceof Button button && button.getMessage().getString().equals(optionsText)) {
                return button.getY();
            }
        }
        return fallback;
    }

    @Unique
    private int[] skinshift$findRowBounds(int rowY) {
        int minX = width;
        int maxRight = 0;
        boolean found = false;
        for (GuiEventListener element : children()) {
            if (element instanceof AbstractWidget widget
                    && Math.abs(widget.getY() - rowY) <= 1
                    && widget.getHeight() <= 24) {
                minX = Math.min(minX, widget.getX());
                maxRight = Math.max(maxRight, widget.getX() + widget.getWidth());
                found = true;
            }
        }
        if (!found) {
            // With nothing on the row, a 248-pixel span centered on the screen is assumed.
            int vanillaLeft = width / 2 - 124;
            return new int[] { vanillaLeft, width / 2 + 124 };
        }
        return new int[] { minX, maxRight };
    }

    @Unique
    private void skinshift$addTitlePreview(int buttonX, int buttonY, int buttonWidth) {
        Minecraft client = Minecraft.getInstance();
        double guiScale = Math.max(1.0, client.getWindow().getGuiScale());
        // Only GUI scales above 3 enlarge the preview; scale 5 gives width 88 + 14 = 102 and
        // preferred height 116 + 20 = 136.
        int scaleBoost = (int) Math.round(Math.max(0.0, guiScale - 3.0));
        int desiredWidth = 88 + Math.min(20, scaleBoost * 7);
        int previewWidth = Math.max(72, Math.min(Math.min(108, desiredWidth), buttonWidth + 10));
        int preferredHeight = 116 + Math.min(28, scaleBoost * 10);
        // minimumTop is height / 5 clamped to 50..82; for height 240 it is 50, so a button at y
        // 168 leaves 112 pixels and the preview is 112 tall at y 50.
        int minimumTop = Math.max(50, Math.min(82, height / 5));
        int availableHeight = Math.max(0, buttonY - 6 - minimumTop);
        int previewHeight;
        int previewY;
        if (availableHeight >= 82) {
            previewHeight = Math.min(preferredHeight, availableHeight);
            previewY = buttonY - 6 - previewHeight;
        } else {
            // In the cramped case the height is at least 78, and its top may sit above minimumTop,
            // down to y 6 before the shift.
            previewHeight = Math.max(78, Math.min(preferredHeight, buttonY - 12));
            previewY = Math.max(6, buttonY - 6 - previewHeight);
        }
        // The shift cancels the 6-pixel gap, so in the roomy case the preview's bottom edge lands
        // exactly on the button's top; in the example above, y 56 plus 112 gives 168.
        previewY += 6;
        int previewX = buttonX + (buttonWidth - previewWidth) / 2;
        // Keeps a 2-pixel margin from both screen edges.
        previewX = Math.max(2, Math.min(previewX, width - previewWidth - 2));

        // SkinLibrary.get() is evaluated once here; the bound method reference then asks that
        // instance for selectedTextures whenever the widget renders a skin.
        skinshift$titlePreview = new PlayerSkinWidget(
                previewWidth,
                previewHeight,
                client.getEntityModels(),
                SkinLibrary.get()::selectedTextures
        );
        skinshift$titlePreview.setX(previewX);
        skinshift$titlePreview.setY(previewY);
        addRenderableWidget(skinshift$titlePreview);
    }
}
