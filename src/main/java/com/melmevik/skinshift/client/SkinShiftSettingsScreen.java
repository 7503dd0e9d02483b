/*
 * Draws a centred settings panel over the mod's backdrop, with three value buttons (open key, show
 * cape, transparency) and a Done button, and turns clicks and key presses into changes on the
 * shared SkinLibrary. init computes the layout fields, and both the drawing methods and
 * mouseClicked's hit tests read them, so what is drawn and what is clickable line up. A click on
 * the open key button sets waitingForKey, and the next mouse button or key press is then captured
 * as the binding instead of being handled normally. Each frame reads the values back from the
 * library, so a toggle shows on the next frame.
 */
package com.melmevik.skinshift.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLKeyboard;

/**
 * The open key, show cape and transparency. Each change is saved at once by the library; Done
 * returns to the parent.
 */
public final class SkinShiftSettingsScreen extends Screen {
   private static final int ORANGE = -30172;
   private static final int TEXT_MAIN = -855308;
   private static final int TEXT_MUTED = -6645086;
   private static final int VALUE_W = 110;
   /**
    * Screen restored by onClose, which the Done button also calls.
    */
   private final Screen parent;
   /**
    * The only source of the shown values: each frame reads from it and each click writes through
    * its setters, so this screen keeps no copy.
    */
   private final SkinLibrary library = SkinLibrary.get();
   /**
    * Set by a click on the open key row: the next key or mouse button becomes the binding.
    */
   private boolean waitingForKey;
   /**
    * Layout computed in init. valueX is the left edge of the 110-wide value buttons, which are
    * right-aligned 14px inside the panel.
    */
   private int panelX;
   private int panelY;
   private int panelW;
   private int valueX;
   private int rowY;
   private int doneX;
   private int doneY;
   private int doneW;

   public SkinShiftSettingsScreen(Screen parent) {
      super(Component.translatable("skinshift.settings.title"));
      this.parent = parent;
   }

   protected void init() {
      // A centred panel like the delete screen's, 158px high: three 20px rows 26px apart from
      // +36, and Done at +124.
      this.panelW = Math.min(300, this.width - 24);
      this.panelX = (this.width - this.panelW) / 2;
      this.panelY = this.height / 2 - 79;
      this.valueX = this.panelX + this.panelW - 14 - VALUE_W;
      this.rowY = this.panelY + 36;
      this.doneW = (this.panelW - 28 - 8) / 2;
      this.doneX = this.panelX + (this.panelW - this.doneW) / 2;
      this.doneY = this.panelY + 124;
   }

   /**
    * Empty on purpose: extractRenderState draws the backdrop itself before the panel.
    */
   public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
   }

   public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
      // Order is back to front: backdrop, a full-screen translucent fill, the panel, the rows,
      // then Done on top.
      SkinShiftBackground.draw(context, this.width, this.height);
      context.fill(0, 0, this.width, this.height, 1979711488);
      this.drawPanel(context);
      this.drawRow(context, mouseX, mouseY, 0, Component.translatable("skinshift.settings.open_key"), this.keyLabel(), this.waitingForKey);
      this.drawRow(context, mouseX, mouseY, 1, Component.translatable("skinshift.settings.show_cape"), this.onOff(this.library.showCape()), this.library.showCape());
      this.drawRow(context, mouseX, mouseY, 2, Component.translatable("skinshift.settings.transparency"), this.onOff(this.library.transparency()), this.library.transparency());
      this.drawButton(context, mouseX, mouseY, this.doneX, this.doneY, this.doneW, 20, Component.translatable("skinshift.done"), TEXT_MAIN, false);
      // Called last, so anything the superclass draws lands above the panel.
      super.extractRenderState(context, mouseX, mouseY, delta);
   }

   /**
    * The height of 158 here must match the panel height that init centres. The first fill is a
    * shadow offset 3px down and right, then a border, then an inner fill inset by 1px, an accent
    * bar, and the title.
    */
   private void drawPanel(GuiGraphicsExtractor context) {
      context.fill(this.panelX + 3, this.panelY + 3, this.panelX + this.panelW + 3, this.panelY + 158 + 3, 1291845632);
      context.fill(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + 158, -12105908);
      context.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelW - 1, this.panelY + 158 - 1, -100005366);
      context.fill(this.panelX + 10, this.panelY + 10, this.panelX + 12, this.panelY + 26, ORANGE);
      context.text(this.font, this.title, this.panelX + 18, this.panelY + 14, TEXT_MAIN, false);
   }

   private void drawRow(GuiGraphicsExtractor context, int mouseX, int mouseY, int row, Component label, Component value, boolean active) {
      // Rows are 26 apart. mouseClicked tests the same offsets (0, 26, 52), so a change here must
      // be made there too.
      int y = this.rowY + row * 26;
      context.text(this.font, label, this.panelX + 14, y + 6, TEXT_MUTED, false);
      // An active row (waiting for a key, or a setting that is on) gets the accent colour for its
      // text and underline.
      this.drawButton(context, mouseX, mouseY, this.valueX, y, VALUE_W, 20, value, active ? ORANGE : TEXT_MAIN, active);
   }

   /**
    * The 1px underline is at full accent when hovered or active, otherwise dimmed to 34%. Text
    * turns -1 when hovered.
    */
   private void drawButton(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int w, int h, Component label, int accent, boolean active) {
      boolean hover = this.isInside(mouseX, mouseY, x, y, w, h);
      int fill = hover ? -769975522 : -1458433516;
      context.fill(x, y, x + w, y + h, fill);
      context.fill(x, y + h - 1, x + w, y + h, hover || active ? accent : this.dim(accent, 0.34F));
      int textColor = hover ? -1 : accent;
      Component trimmed = label;
      // A label wider than the button less 8px is cut to fit that width less the width of "...",
      // then "..." is appended. Math.max keeps the cut width at zero or more for very narrow
      // buttons.
      if (this.font.width(label) > w - 8) {
         trimmed = Component.literal(this.font.plainSubstrByWidth(label.getString(), Math.max(0, w - 8 - this.font.width("..."))) + "...");
      }

      // Centres the text and rounds half pixels. For a 110-wide button and text 40 wide, tx = x +
      // 35.
      int tx = x + Math.round((w - this.font.width(trimmed)) / 2.0F);
      int ty = y + Math.round((h - this.font.lineHeight) / 2.0F);
      context.text(this.font, trimmed, tx, ty, textColor, false);
   }

   /**
    * The key's name from SDL, a mouse button, or none; the scancode itself when SDL has no name.
    */
   private Component keyLabel() {
      if (this.waitingForKey) {
         // While capturing, this label replaces the current binding, so the row shows that the
         // next input is awaited.
         return Component.translatable("skinshift.settings.waiting");
      }

      int binding = this.library.openKeyCode();
      // -1 is the stored "no binding" value, which keyPressed sets for Backspace and Delete.
      if (binding == -1) {
         return Component.translatable("skinshift.settings.none");
      }

      if (SkinLibrary.isMouseOpenBinding(binding)) {
         return Component.translatable("skinshift.settings.mouse", SkinLibrary.decodeMouseOpenBinding(binding));
      }

      String name;
      // If the native SDL call throws or cannot link, name stays null and the raw scancode number
      // is shown instead.
      try {
         name = SDLKeyboard.SDL_GetScancodeName(binding);
      } catch (RuntimeException | LinkageError ex) {
         name = null;
      }

      return Component.literal(name == null || name.isBlank() ? String.valueOf(binding) : name);
   }

   private Component onOff(boolean value) {
      return Component.translatable(value ? "skinshift.settings.on" : "skinshift.settings.off");
   }

   /**
    * Scales each channel and sets all alpha bits, so the result is always opaque whatever the
    * input's alpha. For example, a channel of 255 times 0.34 truncates to 86.
    */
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
      // While waiting, any mouse button 1 to 8 becomes the binding, wherever it is clicked.
      if (this.waitingForKey) {
         if (button >= 1 && button <= 8) {
            this.library.setOpenKeyCode(SkinLibrary.encodeMouseOpenBinding(button));
         }

         // Cleared even for buttons outside 1 to 8, so such a click cancels waiting and leaves the
         // binding as it was.
         this.waitingForKey = false;
         return true;
      }

      // Only button 1 acts on the rows and Done. Other buttons, and clicks outside these areas, go
      // to the superclass.
      if (button == 1) {
         // These rectangles repeat drawRow's geometry: value column, 20 high, at rowY plus 0, 26
         // and 52.
         if (this.isInside(mouseX, mouseY, this.valueX, this.rowY, VALUE_W, 20)) {
            this.waitingForKey = true;
            return true;
         }

         if (this.isInside(mouseX, mouseY, this.valueX, this.rowY + 26, VALUE_W, 20)) {
            this.library.setShowCape(!this.library.showCape());
            return true;
         }

         if (this.isInside(mouseX, mouseY, this.valueX, this.rowY + 52, VALUE_W, 20)) {
            this.library.setTransparency(!this.library.transparency());
            return true;
         }

         if (this.isInside(mouseX, mouseY, this.doneX, this.doneY, this.doneW, 20)) {
            this.onClose();
            return true;
         }
      }

      return super.mouseClicked(click, doubled);
   }

   /**
    * While waiting: Escape (41) cancels, Backspace (42) or Delete (76) sets none, any other key
    * becomes the binding.
    */
   public boolean keyPressed(KeyEvent input) {
      if (!this.waitingForKey) {
         return super.keyPressed(input);
      }

      int keyCode = input.key();
      // Escape leaves the stored binding as it is.
      if (keyCode != 41) {
         this.library.setOpenKeyCode(keyCode == 42 || keyCode == 76 ? -1 : keyCode);
      }

      this.waitingForKey = false;
      // Returns true without calling the superclass, so the captured key is not also handled as a
      // normal key press.
      return true;
   }

   private boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
      // The bounds are half-open: a point at x + w or y + h is outside, so buttons that touch at
      // an edge never both match.
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
   }

   public void onClose() {
      Minecraft.getInstance().gui.setScreen(this.parent);
   }
}
