/*
 * A modal that renames one SkinLibrary entry, drawn by hand over the stored parent screen. init
 * works out the panel geometry once and stores it in fields, and the draw and click methods both
 * read those fields, so the click areas match what is drawn. The EditBox has no border and sits
 * inside a box that drawInput draws. The Save button and both Enter keys lead to save, which trims
 * the text and passes it to SkinLibrary.rename, where the library file is written at once.
 */
package com.melmevik.skinshift.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Edits one entry's display name. Saving returns to the parent; a blank name stays here with a
 * message; Cancel returns unchanged.
 */
public final class SkinShiftRenameScreen extends Screen {
   private final Screen parent;
   private final SkinEntry entry;
   private EditBox field;
   /**
    * The message shown under the buttons; null shows nothing, and any edit of the field sets it
    * back to null.
    */
   private String error;
   private int panelX;
   private int panelY;
   private int panelW;
   private int inputX;
   private int inputY;
   private int inputW;
   private int cancelX;
   private int saveX;
   private int buttonY;
   private int buttonW;

   /**
    * save hands this same object to SkinLibrary.rename, which sets the new name on it.
    */
   public SkinShiftRenameScreen(Screen parent, SkinEntry entry) {
      super(Component.translatable("skinshift.rename.title"));
      this.parent = parent;
      this.entry = entry;
   }

   protected void init() {
      // The same layout as the import input screen: a centred 300x112 panel, the field box below
      // the title and two buttons under it.
      this.panelW = Math.min(300, this.width - 24);
      this.panelX = (this.width - this.panelW) / 2;
      this.panelY = this.height / 2 - 56;
      this.inputX = this.panelX + 14;
      this.inputY = this.panelY + 35;
      this.inputW = this.panelW - 28;
      int availableButtons = this.panelW - 28 - 8;
      // The two buttons share the inner width less an 8 px gap: with panelW 300, each is (300 -
      // 36) / 2 = 132 wide, and Save starts 140 px right of Cancel.
      this.buttonW = availableButtons / 2;
      this.cancelX = this.panelX + 14;
      this.saveX = this.cancelX + this.buttonW + 8;
      this.buttonY = this.panelY + 66;
      // The field sits 7 px in and 6 px down inside the 20-high input box, and is never narrower
      // than 20 px on small screens.
      this.field = new EditBox(this.font, this.inputX + 7, this.inputY + 6, Math.max(20, this.inputW - 14), 14, this.title);
      this.field.setBordered(false);
      this.field.setMaxLength(64);
      this.field.setValue(this.entry.name());
      // Any edit clears a stale error message.
      this.field.setResponder(value -> this.error = null);
      this.addRenderableWidget(this.field);
      this.setInitialFocus(this.field);
   }

   /**
    * Draws nothing; the backdrop is drawn at the start of extractRenderState instead.
    */
   public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
   }

   /**
    * Layers go back to front: backdrop, darkening overlay, panel, input box, buttons, then the
    * error. super runs last so the borderless field's text lands on top of the box drawn for it.
    */
   public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
      SkinShiftBackground.draw(context, this.width, this.height);
      context.fill(0, 0, this.width, this.height, 1979711488);
      this.drawPanel(context);
      this.drawInput(context, mouseX, mouseY);
      this.drawActionButton(context, mouseX, mouseY, this.cancelX, this.buttonY, this.buttonW, 20, Component.translatable("skinshift.cancel"), -38037);
      this.drawActionButton(context, mouseX, mouseY, this.saveX, this.buttonY, this.buttonW, 20, Component.translatable("skinshift.rename.action"), -9511796);
      if (this.error != null && !this.error.isBlank()) {
         // Drawn at panelY + 94, below the buttons, which end at panelY + 86.
         context.text(this.font, Component.literal(this.error), this.panelX + 14, this.panelY + 94, -38037, false);
      }

      super.extractRenderState(context, mouseX, mouseY, delta);
   }

   private void drawPanel(GuiGraphicsExtractor context) {
      // A shadow offset by 3 px, then a 1 px border, the inner fill, and a small accent bar to the
      // left of the title.
      context.fill(this.panelX + 3, this.panelY + 3, this.panelX + this.panelW + 3, this.panelY + 112 + 3, 1291845632);
      context.fill(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + 112, -12105908);
      context.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelW - 1, this.panelY + 112 - 1, -100005366);
      context.fill(this.panelX + 10, this.panelY + 10, this.panelX + 12, this.panelY + 26, -30172);
      context.text(this.font, this.title, this.panelX + 18, this.panelY + 14, -855308, false);
   }

   private void drawInput(GuiGraphicsExtractor context, int mouseX, int mouseY) {
      boolean focused = this.field != null && this.field.isFocused();
      boolean hover = this.isInside(mouseX, mouseY, this.inputX, this.inputY, this.inputW, 20);
      // Focus wins over hover when choosing the fill, and the 1 px bottom line takes the accent
      // colour only while the field is focused.
      int fill = focused ? -803793126 : (hover ? -988539881 : -1458565102);
      context.fill(this.inputX, this.inputY, this.inputX + this.inputW, this.inputY + 20, fill);
      context.fill(this.inputX, this.inputY + 20 - 1, this.inputX + this.inputW, this.inputY + 20, focused ? -30172 : -13619147);
   }

   private void drawActionButton(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int w, int h, Component label, int accent) {
      boolean hover = this.isInside(mouseX, mouseY, x, y, w, h);
      int fill = hover ? -769975522 : -1458433516;
      context.fill(x, y, x + w, y + h, fill);
      context.fill(x, y + h - 1, x + w, y + h, hover ? accent : this.dim(accent, 0.52F));
      int textColor = hover ? -1 : accent;
      // Centres the label by rounding half the spare width: on a 132-wide button, a 40-wide label
      // starts 46 px in.
      int tx = x + Math.round((w - this.font.width(label)) / 2.0F);
      int ty = y + Math.round((h - this.font.lineHeight) / 2.0F);
      context.text(this.font, label, tx, ty, textColor, false);
   }

   /**
    * Scales each colour channel and forces alpha to 255; a channel of 200 at 0.52 becomes 104.
    * Only the underline of an unhovered button uses it.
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
      // Only button 1 is handled here. Other buttons go to super, and so does a button 1 press
      // that misses the input and both buttons.
      if (button == 1) {
         if (this.isInside(mouseX, mouseY, this.inputX, this.inputY, this.inputW, 20)) {
            // Clamps the click into the borderless field, as the import input screen does.
            double forwardedX = Math.max(this.inputX + 7, Math.min(mouseX, this.inputX + this.inputW - 7));
            double forwardedY = Math.max(this.inputY + 6, Math.min(mouseY, this.inputY + 20 - 1));
            this.field.mouseClicked(new MouseButtonEvent(forwardedX, forwardedY, click.buttonInfo()), doubled);
            this.setFocused(this.field);
            // Both the screen's focus and the field's own flag are set, and the client is told
            // that text input has focus.
            this.field.setFocused(true);
            Minecraft.getInstance().onTextInputFocusChange(this.field, true);
            return true;
         }

         // Any button 1 press outside the input drops focus before the buttons are tested, so
         // pressing Cancel or Save leaves no field focused.
         this.clearFieldFocus();
         if (this.isInside(mouseX, mouseY, this.cancelX, this.buttonY, this.buttonW, 20)) {
            this.onClose();
            return true;
         }

         if (this.isInside(mouseX, mouseY, this.saveX, this.buttonY, this.buttonW, 20)) {
            this.save();
            return true;
         }
      }

      return super.mouseClicked(click, doubled);
   }

   private void clearFieldFocus() {
      // field is null until init runs; the screen's focus is cleared either way.
      if (this.field != null) {
         this.field.setFocused(false);
         Minecraft.getInstance().onTextInputFocusChange(this.field, false);
      }

      this.setFocused(null);
   }

   private boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
      // The right and bottom edges are exclusive, so a 20-high box covers y to y + 19.
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
   }

   public boolean keyPressed(KeyEvent input) {
      int keyCode = input.key();
      // Key codes 40 and 88 (Enter, keypad Enter) save; every other key goes to super.
      if (keyCode != 40 && keyCode != 88) {
         return super.keyPressed(input);
      } else {
         this.save();
         return true;
      }
   }

   private void save() {
      // Before init there is no field, so nothing happens. A blank name keeps the screen open and
      // sets the error; otherwise the trimmed text is stored.
      if (this.field != null) {
         String value = this.field.getValue().trim();
         if (value.isBlank()) {
            this.error = Component.translatable("skinshift.error.name").getString();
         } else {
            SkinLibrary.get().rename(this.entry, value);
            Minecraft.getInstance().gui.setScreen(this.parent);
         }
      }
   }

   /**
    * The Cancel button also ends here, and nothing is saved.
    */
   public void onClose() {
      Minecraft.getInstance().gui.setScreen(this.parent);
   }
}
