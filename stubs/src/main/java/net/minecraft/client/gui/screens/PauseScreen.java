// Stand-in for the game's pause menu: Back to Game, then a bottom row with the Disconnect button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        int top = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> onClose())
                .bounds(width / 2 - 102, top, 204, 20).build());
        // No options screen is part of the stand-in, so the button stays inactive.
        Button options = Button.builder(Component.translatable("menu.options"), button -> { })
                .bounds(width / 2 - 102, top + 24, 98, 20).build();
        options.active = false;
        addRenderableWidget(options);
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"), button -> standin.net.ClientNetwork.disconnect())
                .bounds(width / 2 + 4, top + 24, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title, (width - font.width(title)) / 2, 40, 0xFFFFFFFF, false);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
