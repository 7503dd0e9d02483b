/*
 * Paints a full-screen backdrop: an opaque fill, then a grid of tiles cut from one region of a
 * shared GUI texture and centred in the window.
 */
package com.melmevik.skinshift.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class SkinShiftBackground {
   private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("skinshift", "textures/gui/skinshift_background.png");
   private static final int SOURCE_SIZE = 256;
   private static final int TILE_U = 92;
   private static final int TILE_V = 153;
   private static final int TILE_SOURCE_SIZE = 60;
   /**
    * Tiles are drawn at half the size of their 60-pixel source square, so the texture region is
    * scaled down by two.
    */
   private static final int TILE_DRAW_SIZE = 30;

   private SkinShiftBackground() {
   }

   public static void draw(GuiGraphicsExtractor context, int width, int height) {
      context.fill(0, 0, width, height, -16448251);
      int columns = Math.max(0, width / TILE_DRAW_SIZE);
      int rows = Math.max(0, height / TILE_DRAW_SIZE);
      // Leftover pixels are split between both sides. A width of 100 fits 3 columns covering 90
      // pixels, so drawing starts at x 5. Windows under 30 pixels get no tiles, only the fill.
      int startX = (width - columns * TILE_DRAW_SIZE) / 2;
      int startY = (height - rows * TILE_DRAW_SIZE) / 2;

      for (int row = 0; row < rows; row++) {
         int y = startY + row * TILE_DRAW_SIZE;
         for (int column = 0; column < columns; column++) {
            int x = startX + column * TILE_DRAW_SIZE;
            context.blit(
               RenderPipelines.GUI_TEXTURED,
               TEXTURE,
               x,
               y,
               TILE_U,
               TILE_V,
               TILE_DRAW_SIZE,
               TILE_DRAW_SIZE,
               TILE_SOURCE_SIZE,
               TILE_SOURCE_SIZE,
               SOURCE_SIZE,
               SOURCE_SIZE
            );
         }
      }
   }
}
