// Stand-in for the game's title screen: its bottom row holds the Options button and Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int rowY = height / 4 + 48 + 84;
        // No options screen is part of the stand-in, so the button stays inactive.
        Button options = Button.builder(Component.translatable("menu.options"), button -> { })
                .bounds(width / 2 - 100, rowY, 98, 20).build();
        options.active = false;
        addRenderableWidget(options);
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), button -> minecraft.stop())
                .bounds(width / 2 + 2, rowY, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title, (width - font.width(title)) / 2, height / 4, 0xFFFFFFFF, false);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
