/*
 * Shows a modal confirmation for removing one skin entry over the tiled backdrop. init computes
 * the panel and the two button rectangles from the window size, and the render and click handlers
 * both read those same fields, so init must run before either. Confirming asks SkinLibrary to
 * delete the entry and returns to the parent screen. A failed delete keeps the screen open with a
 * translated error under the buttons. Closing or cancelling returns to the parent without changes.
 */
package com.melmevik.skinshift.client;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class SkinShiftDeleteScreen extends Screen {
   private static final int ORANGE = -30172;
   private static final int PANEL = -100005366;
   private static final int PANEL_BORDER = -12105908;
   private static final int TEXT_MAIN = -855308;
   private static final int TEXT_MUTED = -6645086;
   private static final int DANGER = -38037;
   private static final int PANEL_W = 300;
   private static final int PANEL_H = 118;
   private static final int INNER_MARGIN = 14;
   private static final int BUTTON_H = 20;
   private static final int BUTTON_GAP = 8;
   private final Screen parent;
   private final SkinEntry entry;
   /**
    * Set only when deletion throws; drawn under the buttons while non-blank.
    */
   private String error;
   private int panelX;
   private int panelY;
   private int panelW;
   private int cancelX;
   private int deleteX;
   private int buttonY;
   private int buttonW;

   public SkinShiftDeleteScreen(Screen parent, SkinEntry entry) {
      super(Component.translatable("skinshift.delete.title"));
      this.parent = parent;
      this.entry = entry;
   }

   protected void init() {
      // The panel is at most PANEL_W wide but shrinks to leave 12px on each side in narrow windows.
      // It is centred vertically.
      this.panelW = Math.min(PANEL_W, this.width - 24);
      this.panelX = (this.width - this.panelW) / 2;
      this.panelY = this.height / 2 - PANEL_H / 2;
      // With panelW 300, buttonW is 132 and the buttons span +14..+146 and +154..+286, ending 14px
      // from the right edge.
      int availableButtons = this.panelW - INNER_MARGIN * 2 - BUTTON_GAP;
      this.buttonW = availableButtons / 2;
      this.cancelX = this.panelX + INNER_MARGIN;
      this.deleteX = this.cancelX + this.buttonW + BUTTON_GAP;
      this.buttonY = this.panelY + 74;
   }

   /**
    * Left empty so the superclass draws no background; extractRenderState paints the backdrop
    * itself.
    */
   public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
   }

   public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
      // Order matters: backdrop, translucent overlay, panel, then text and buttons, so each layer
      // covers the one before; super runs last so any widgets draw on top.
      SkinShiftBackground.draw(context, this.width, this.height);
      context.fill(0, 0, this.width, this.height, 1979711488);
      this.drawPanel(context);
      this.drawMessage(context);
      this.drawButton(context, mouseX, mouseY, this.cancelX, this.buttonY, this.buttonW, BUTTON_H, Component.translatable("skinshift.cancel"), -4671298, false);
      this.drawButton(context, mouseX, mouseY, this.deleteX, this.buttonY, this.buttonW, BUTTON_H, Component.translatable("skinshift.delete"), DANGER, true);
      if (this.error != null && !this.error.isBlank()) {
         context.text(this.font, Component.literal(this.error), this.panelX + INNER_MARGIN, this.panelY + 100, DANGER, false);
      }

      super.extractRenderState(context, mouseX, mouseY, delta);
   }

   private void drawPanel(GuiGraphicsExtractor context) {
      // A shadow offset 3 pixels down and right, then a border rectangle, then a body inset by 1
      // pixel, followed by a short accent bar beside the title.
      context.fill(this.panelX + 3, this.panelY + 3, this.panelX + this.panelW + 3, this.panelY + PANEL_H + 3, 1291845632);
      context.fill(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + PANEL_H, PANEL_BORDER);
      context.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelW - 1, this.panelY + PANEL_H - 1, PANEL);
      context.fill(this.panelX + 10, this.panelY + 10, this.panelX + 12, this.panelY + 26, ORANGE);
      context.text(this.font, this.title, this.panelX + 18, this.panelY + 14, TEXT_MAIN, false);
   }

   private void drawMessage(GuiGraphicsExtractor context) {
      // The entry name is passed as an argument to the translated message. If the result is wider
      // than the panel's inner width, it is cut so that the text plus "..." still fits.
      Component message = Component.translatable("skinshift.delete.message", this.entry.name());
      String msg = message.getString();
      int maxWidth = this.panelW - INNER_MARGIN * 2;
      if (this.font.width(msg) > maxWidth) {
         msg = this.font.plainSubstrByWidth(msg, Math.max(0, maxWidth - this.font.width("..."))) + "...";
      }

      context.text(this.font, Component.literal(msg), this.panelX + INNER_MARGIN, this.panelY + 43, TEXT_MUTED, false);
   }

   private void drawButton(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int w, int h, Component label, int accent, boolean danger) {
      boolean hover = this.isInside(mouseX, mouseY, x, y, w, h);
      // Hovered buttons get a brighter fill, with a separate tint for the danger button. The
      // 1-pixel underline uses the full accent on hover and a dimmed accent otherwise, dimmed less
      // for the danger button.
      int fill = hover ? (danger ? -768993512 : -769975522) : -1458433516;
      context.fill(x, y, x + w, y + h, fill);
      context.fill(x, y + h - 1, x + w, y + h, hover ? accent : this.dim(accent, danger ? 0.52F : 0.34F));
      // Idle text uses the accent only for the danger button, so the delete label stays coloured
      // while cancel stays neutral.
      int textColor = hover ? -1 : (danger ? accent : TEXT_MAIN);
      int tx = x + Math.round((w - this.font.width(label)) / 2.0F);
      // Centres a line of text within the button height.
      int ty = y + Math.round((h - this.font.lineHeight) / 2.0F);
      context.text(this.font, label, tx, ty, textColor, false);
   }

   private int dim(int color, float amount) {
      // Scales each RGB channel and forces full opacity, dropping the original alpha; a channel of
      // 200 at 0.52 becomes 104.
      int r = (int)((color >> 16 & 255) * amount);
      int g = (int)((color >> 8 & 255) * amount);
      int b = (int)((color & 255) * amount);
      return -16777216 | r << 16 | g << 8 | b;
   }

   public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
      double mouseX = click.x();
      double mouseY = click.y();
      int button = click.button();
      if (button == 1) {
         if (this.isInside(mouseX, mouseY, this.cancelX, this.buttonY, this.buttonW, BUTTON_H)) {
            this.onClose();
            return true;
         }

         if (this.isInside(mouseX, mouseY, this.deleteX, this.buttonY, this.buttonW, BUTTON_H)) {
            this.deleteSkin();
            return true;
         }
      }

      // Clicks outside both buttons go to the default handler.
      return super.mouseClicked(click, doubled);
   }

   private void deleteSkin() {
      try {
         // The parent screen is restored only when delete returns normally. An IOException sets
         // error instead, and the screen stays open.
         SkinLibrary.get().delete(this.entry);
         Minecraft.getInstance().gui.setScreen(this.parent);
      } catch (IOException ex) {
         this.error = Component.translatable("skinshift.error.delete").getString();
      }
   }

   private boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
      // Right and bottom edges are exclusive, so adjacent rectangles never both claim a pixel.
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
   }

   public void onClose() {
      Minecraft.getInstance().gui.setScreen(this.parent);
   }
}
