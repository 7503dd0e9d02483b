/*
 * Collects a skin URL or a player name in a small modal panel and imports it through SkinLibrary
 * without blocking the client thread. Mode picks the title, input length limit, hint and error
 * wording. Starting an import sets loading, which disables the import button and shows a status
 * line, and runs the download as a background task. Results are handed back to the client thread
 * with Minecraft.execute. Success switches to the given success screen only while this screen is
 * still shown; failure clears loading and shows an error mapped from the exception's message.
 */
package com.melmevik.skinshift.client;

import java.net.http.HttpTimeoutException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class SkinShiftImportInputScreen extends Screen {
   private static final int ORANGE = -30172;
   private static final int PANEL = -100005366;
   private static final int PANEL_BORDER = -12105908;
   private static final int TEXT_MAIN = -855308;
   private static final int TEXT_MUTED = -6645086;
   private static final int CANCEL = -38037;
   private static final int IMPORT = -9511796;
   private static final int PANEL_W = 300;
   private static final int PANEL_H = 112;
   private static final int INNER_MARGIN = 14;
   private static final int INPUT_H = 20;
   private static final int BUTTON_H = 20;
   private static final int BUTTON_GAP = 8;
   private final Screen back;
   private final SkinShiftScreen successScreen;
   private final Mode mode;
   private EditBox field;
   /**
    * Set true on the client thread when an import starts and set false again only on failure,
    * inside Minecraft.execute; after success the screen is replaced instead.
    */
   private volatile boolean loading;
   /**
    * Cleared by the field's responder on every edit and when an import starts.
    */
   private String error;
   private int panelX;
   private int panelY;
   private int panelW;
   private int inputX;
   private int inputY;
   private int inputW;
   private int cancelX;
   private int importX;
   private int buttonY;
   private int buttonW;

   public SkinShiftImportInputScreen(Screen back, SkinShiftScreen successScreen, Mode mode) {
      super(Component.translatable(mode == Mode.URL ? "skinshift.import.url.title" : "skinshift.import.player.title"));
      this.back = back;
      this.successScreen = successScreen;
      this.mode = mode;
   }

   protected void init() {
      this.panelW = Math.min(PANEL_W, this.width - 24);
      this.panelX = (this.width - this.panelW) / 2;
      // Half the panel height above the middle centres the panel.
      this.panelY = this.height / 2 - PANEL_H / 2;
      this.inputX = this.panelX + INNER_MARGIN;
      this.inputY = this.panelY + 35;
      this.inputW = this.panelW - INNER_MARGIN * 2;
      int availableButtons = this.panelW - INNER_MARGIN * 2 - BUTTON_GAP;
      this.buttonW = availableButtons / 2;
      this.cancelX = this.panelX + INNER_MARGIN;
      this.importX = this.cancelX + this.buttonW + BUTTON_GAP;
      this.buttonY = this.panelY + 66;
      // The borderless EditBox sits 7 pixels in from the sides and 6 down inside the drawn input
      // box, which is why clicks are clamped to those insets. A 300-wide panel gives a 272-wide
      // box and a 258-wide field, never below 20.
      this.field = new EditBox(this.font, this.inputX + 7, this.inputY + 6, Math.max(20, this.inputW - 14), 14, this.title);
      this.field.setBordered(false);
      this.field.setMaxLength(this.mode == Mode.URL ? 2048 : 16);
      this.field.setHint(Component.translatable(this.mode == Mode.URL ? "skinshift.import.url.placeholder" : "skinshift.import.player.placeholder"));
      // Any edit hides the last error, so an old message does not stay up while the user retypes.
      this.field.setResponder(value -> this.error = null);
      this.addRenderableWidget(this.field);
      this.setInitialFocus(this.field);
   }

   public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
   }

   public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
      SkinShiftBackground.draw(context, this.width, this.height);
      context.fill(0, 0, this.width, this.height, 1979711488);
      this.drawPanel(context);
      this.drawInput(context, mouseX, mouseY);
      this.drawActionButton(context, mouseX, mouseY, this.cancelX, this.buttonY, this.buttonW, BUTTON_H, Component.translatable("skinshift.cancel"), CANCEL, true);
      // Passing !loading disables the import button's hover and colours while a request is in
      // flight.
      this.drawActionButton(context, mouseX, mouseY, this.importX, this.buttonY, this.buttonW, BUTTON_H, Component.translatable("skinshift.import.action"), IMPORT, !this.loading);
      this.drawStatus(context);
      super.extractRenderState(context, mouseX, mouseY, delta);
   }

   private void drawPanel(GuiGraphicsExtractor context) {
      context.fill(this.panelX + 3, this.panelY + 3, this.panelX + this.panelW + 3, this.panelY + PANEL_H + 3, 1291845632);
      context.fill(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + PANEL_H, PANEL_BORDER);
      context.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelW - 1, this.panelY + PANEL_H - 1, PANEL);
      context.fill(this.panelX + 10, this.panelY + 10, this.panelX + 12, this.panelY + 26, ORANGE);
      context.text(this.font, this.title, this.panelX + 18, this.panelY + 14, TEXT_MAIN, false);
   }

   private void drawInput(GuiGraphicsExtractor context, int mouseX, int mouseY) {
      boolean focused = this.field != null && this.field.isFocused();
      boolean hover = this.isInside(mouseX, mouseY, this.inputX, this.inputY, this.inputW, INPUT_H);
      // Focus outranks hover when picking the fill, and only focus turns the underline orange.
      int fill = focused ? -803793126 : (hover ? -988539881 : -1458565102);
      context.fill(this.inputX, this.inputY, this.inputX + this.inputW, this.inputY + INPUT_H, fill);
      context.fill(this.inputX, this.inputY + INPUT_H - 1, this.inputX + this.inputW, this.inputY + INPUT_H, focused ? ORANGE : -13619147);
   }

   private void drawActionButton(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int w, int h, Component label, int accent, boolean enabled) {
      // Disabled buttons never show hover, get a heavier dim on the underline and a fixed label
      // colour.
      boolean hover = enabled && this.isInside(mouseX, mouseY, x, y, w, h);
      int fill = hover ? -769975522 : -1458433516;
      context.fill(x, y, x + w, y + h, fill);
      int mutedAccent = this.dim(accent, enabled ? 0.52F : 0.22F);
      context.fill(x, y + h - 1, x + w, y + h, hover ? accent : mutedAccent);
      int textColor = !enabled ? -10329496 : (hover ? -1 : accent);
      int tx = x + Math.round((w - this.font.width(label)) / 2.0F);
      int ty = y + Math.round((h - this.font.lineHeight) / 2.0F);
      context.text(this.font, label, tx, ty, textColor, false);
   }

   private void drawStatus(GuiGraphicsExtractor context) {
      Component status = null;
      int color = TEXT_MUTED;
      // Loading takes priority, so an error is not shown while a request runs. Errors wider than
      // the panel's inner width are cut to fit with "..." appended.
      if (this.loading) {
         status = Component.translatable("skinshift.loading");
      } else if (this.error != null && !this.error.isBlank()) {
         String value = this.error;
         int maxWidth = this.panelW - INNER_MARGIN * 2;
         if (this.font.width(value) > maxWidth) {
            value = this.font.plainSubstrByWidth(value, Math.max(0, maxWidth - this.font.width("..."))) + "...";
         }

         status = Component.literal(value);
         color = -38037;
      }

      if (status != null) {
         context.text(this.font, status, this.panelX + INNER_MARGIN, this.panelY + 94, color, false);
      }

   }

   private int dim(int color, float amount) {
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
         if (this.isInside(mouseX, mouseY, this.inputX, this.inputY, this.inputW, INPUT_H)) {
            // Clamp the click into the borderless text field's area so it positions the cursor
            double forwardedX = Math.max(this.inputX + 7, Math.min(mouseX, this.inputX + this.inputW - 7));
            double forwardedY = Math.max(this.inputY + 6, Math.min(mouseY, this.inputY + INPUT_H - 1));
            this.field.mouseClicked(new MouseButtonEvent(forwardedX, forwardedY, click.buttonInfo()), doubled);
            // Focus is set on both the screen and the field, and the client is told a text input
            // gained focus, so typing reaches the field right after the click.
            this.setFocused(this.field);
            this.field.setFocused(true);
            Minecraft.getInstance().onTextInputFocusChange(this.field, true);
            return true;
         }

         // Any click outside the input drops its focus first, before the buttons are checked.
         this.clearFieldFocus();
         if (this.isInside(mouseX, mouseY, this.cancelX, this.buttonY, this.buttonW, BUTTON_H)) {
            this.onClose();
            return true;
         }

         if (this.isInside(mouseX, mouseY, this.importX, this.buttonY, this.buttonW, BUTTON_H)) {
            // A click on the import button while loading is still consumed but starts nothing.
            if (!this.loading) {
               this.startImport();
            }

            return true;
         }
      }

      return super.mouseClicked(click, doubled);
   }

   private void clearFieldFocus() {
      if (this.field != null) {
         this.field.setFocused(false);
         Minecraft.getInstance().onTextInputFocusChange(this.field, false);
      }

      this.setFocused(null);
   }

   private boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
   }

   public boolean keyPressed(KeyEvent input) {
      int keyCode = input.key();
      if (keyCode != 40 && keyCode != 88) {
         return super.keyPressed(input);
      } else {
         // startImport itself ignores the call while loading or before init, so repeated presses
         // start at most one import.
         this.startImport();
         return true;
      }
   }

   private void startImport() {
      // field is null until init runs, and the loading check stops a second request while one is
      // pending.
      if (!this.loading && this.field != null) {
         // Surrounding spaces are trimmed, so input of only whitespace counts as blank and shows
         // the mode's input error without any request.
         String value = this.field.getValue().trim();
         if (value.isBlank()) {
            this.error = Component.translatable(this.mode == Mode.URL ? "skinshift.error.url" : "skinshift.error.player").getString();
         } else {
            // State changes happen before the task is submitted, so the next frame already shows
            // the loading status.
            this.loading = true;
            this.error = null;
            this.clearFieldFocus();
            // runAsync with no executor uses the common ForkJoinPool, so the import blocks a pool
            // thread, not the render thread.
            CompletableFuture.runAsync(() -> {
               try {
                  if (this.mode == Mode.URL) {
                     SkinLibrary.get().importUrl(value);
                  } else {
                     SkinLibrary.get().importPlayer(value);
                  }

                  Minecraft client = Minecraft.getInstance();
                  client.execute(() -> {
                     // If the user cancelled while the import ran, a different screen is current
                     // and the result is dropped.
                     if (client.gui.screen() == this) {
                        client.gui.setScreen(this.successScreen);
                     }

                  });
               } catch (Exception ex) {
                  // The message is built on the worker thread; only the state changes run on the
                  // client thread.
                  String friendly = this.friendlyNetworkError(ex);
                  Minecraft.getInstance().execute(() -> {
                     this.loading = false;
                     this.error = friendly;
                     if (this.field != null) {
                        this.setFocused(this.field);
                        this.field.setFocused(true);
                     }

                  });
               }

            });
         }
      }
   }

   private String friendlyNetworkError(Exception ex) {
      String code = ex.getMessage();
      // URL mode maps known message codes to specific errors. Anything else becomes a timeout
      // error when the exception or its direct cause is an HttpTimeoutException, and the generic
      // import error otherwise.
      if (this.mode == Mode.URL) {
         if ("invalid_url".equals(code)) {
            return Component.translatable("skinshift.error.url").getString();
         } else if ("invalid_size".equals(code)) {
            return Component.translatable("skinshift.error.size").getString();
         } else if ("not_png".equals(code) || "invalid_png".equals(code)) {
            return Component.translatable("skinshift.error.png").getString();
         } else if ("file_too_large".equals(code)) {
            return Component.translatable("skinshift.error.too_large").getString();
         } else {
            return !(ex instanceof HttpTimeoutException) && !(ex.getCause() instanceof HttpTimeoutException) ? Component.translatable("skinshift.error.import").getString() : Component.translatable("skinshift.error.timeout").getString();
         }
      } else {
         // Player mode reports the player error for invalid_player, player_not_found or any
         // message starting with http_404. It reports the no-skin error for player_no_skin and the
         // generic import error for everything else, including a null message.
         return !"invalid_player".equals(code) && !"player_not_found".equals(code) && (code == null || !code.startsWith("http_404")) ? ("player_no_skin".equals(code) ? Component.translatable("skinshift.error.player_no_skin").getString() : Component.translatable("skinshift.error.import").getString()) : Component.translatable("skinshift.error.player").getString();
      }
   }

   public void onClose() {
      // Cancel and close both return to the back screen, not the success screen.
      Minecraft.getInstance().gui.setScreen(this.back);
   }

   public enum Mode {
      URL,
      PLAYER
   }
}
