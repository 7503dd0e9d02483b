// Stand-in for the game's player model preview: a flat view of the skin's front (or back once turned past 90 degrees) that turns on drag.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Unlike the game's widget, which renders the 3D player model, this one draws each body part flat
 * from the skin texture and squeezes it horizontally by the cosine of the turn.
 */
public class PlayerSkinWidget extends AbstractWidget {
    /** Degrees turned per GUI pixel dragged. */
    private static final float TURN_PER_PIXEL = 2.5F;

    private final Supplier<PlayerSkin> skin;
    private float rotationY;

    /**
     * The models argument is ignored, whereas the game's widget builds its player models from it.
     */
    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.empty());
        this.skin = skin;
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        // Vertical drag is ignored here, whereas the game's widget also tilts the model within a
        // clamped range.
        rotationY = (float) ((rotationY + deltaX * TURN_PER_PIXEL) % 360.0);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        PlayerSkin current = skin.get();
        if (current == null || current.body() == null) return;
        Identifier texture = current.body().texturePath();
        int texHeight = 64;
        if (Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic
                && dynamic.getPixels() != null) {
            texHeight = 64 * dynamic.getPixels().getHeight() / Math.max(1, dynamic.getPixels().getWidth());
        }
        boolean legacy = texHeight < 64;
        int a = current.model() == PlayerModelType.SLIM ? 3 : 4;
        // Per part: model x, y, width, height; front u, v; back u, v; overlay front u, v; overlay back u, v
        // (in 64-pixel skin units; an overlay u of -1 means none).
        int[][] parts = {
                {4, 0, 8, 8, 8, 8, 24, 8, 40, 8, 56, 8},
                {4, 8, 8, 12, 20, 20, 32, 20, 20, 36, 32, 36},
                {4 - a, 8, a, 12, 44, 20, 48 + a, 20, 44, 36, 48 + a, 36},
                legacy ? new int[] {12, 8, a, 12, 44, 20, 48 + a, 20, -1, 0, -1, 0}
                        : new int[] {12, 8, a, 12, 36, 52, 40 + a, 52, 52, 52, 56 + a, 52},
                {4, 20, 4, 12, 4, 20, 12, 20, 4, 36, 12, 36},
                legacy ? new int[] {8, 20, 4, 12, 4, 20, 12, 20, -1, 0, -1, 0}
                        : new int[] {8, 20, 4, 12, 20, 52, 28, 52, 4, 52, 12, 52},
        };
        double radians = Math.toRadians(rotationY);
        boolean back = Math.cos(radians) < 0;
        float scale = Math.min(width / 16.0F, height / 32.0F) * 0.9F;
        float scaleX = scale * (float) Math.abs(Math.cos(radians));
        float centerX = getX() + width / 2.0F;
        float top = getY() + (height - 32 * scale) / 2.0F;
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < parts.length; i++) {
                int[] p = parts[i];
                if (layer == 1 && (p[8] < 0 || (legacy && i != 0))) continue;
                int u = p[4 + layer * 4 + (back ? 2 : 0)];
                int v = p[5 + layer * 4 + (back ? 2 : 0)];
                // Seen from behind, the player's left side is on the viewer's left.
                int modelX = back ? 16 - p[0] - p[2] : p[0];
                int x1 = Math.round(centerX + (modelX - 8) * scaleX);
                int x2 = Math.round(centerX + (modelX + p[2] - 8) * scaleX);
                int y1 = Math.round(top + p[1] * scale);
                int y2 = Math.round(top + (p[1] + p[3]) * scale);
                if (x2 <= x1 || y2 <= y1) continue;
                graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x1, y1, u, v, x2 - x1, y2 - y1, p[2], p[3], 64, texHeight);
            }
        }
    }
}
