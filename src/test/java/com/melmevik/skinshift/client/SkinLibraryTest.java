/*
 * Tests SkinLibrary on a new temp folder for each test. It covers importing and refusing PNGs,
 * choosing a skin or the original and how model and cape settings become the local player's
 * override textures, favourites, renaming and deleting, and following the skins folder. It also
 * checks that settings survive into a second library and how sync images handle alpha. Most tests
 * import one PNG made by png and read the only entry back with skins().get(0).
 */
package com.melmevik.skinshift.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinLibraryTest {
   @TempDir
   Path dir;
   private SkinLibrary library;
   private Path skins;

   @BeforeEach
   void setUp() {
      // The client is built before the library in every test. The library is then opened on the
      // same temp dir, and imported copies are looked for under skinshift/skins inside it.
      new Minecraft("Steve", this.dir.toFile());
      this.library = new SkinLibrary(this.dir);
      this.skins = this.dir.resolve("skinshift/skins");
   }

   /**
    * An opaque skin; slim leaves the columns a 3px arm does not use empty.
    */
   private Path png(String name, int w, int h, boolean slim) throws IOException {
      NativeImage image = new NativeImage(w, h, true);
      // s is the scale over a 64-wide skin. A 128x128 slim image clears x 108 to 111 for y 40 to
      // 63, where a 64x64 one clears x 54 to 55 for y 20 to 31. Cleared pixels get 0, fully
      // transparent; all others are opaque.
      int s = w / 64;
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            boolean unused = slim && x >= 54 * s && x < 56 * s && y >= 20 * s && y < 32 * s;
            image.setPixel(x, y, unused ? 0 : 0xFF336699);
         }
      }

      Path file = this.dir.resolve(name);
      image.writeToFile(file);
      return file;
   }

   private void assertCode(String code, Path file) {
      // importPng must fail with an IOException whose message is exactly the code, with no
      // sentence around it.
      assertEquals(code, assertThrows(IOException.class, () -> this.library.importPng(file)).getMessage());
   }

   @Test
   void importsPngFilesAndRefusesBadOnes() throws IOException {
      this.library.importPng(this.png("Alex.png", 64, 64, true));
      SkinEntry entry = this.library.skins().get(0);
      assertEquals("Alex", entry.name());
      // The blank arm columns make detection say slim, yet that guess must be marked as not
      // trusted.
      assertTrue(entry.detectedSlim() && !entry.detectedSlimTrusted());
      assertArrayEquals(Files.readAllBytes(this.dir.resolve("Alex.png")), Files.readAllBytes(this.skins.resolve(entry.file())));

      // The same a.png is overwritten for each refused case, so each error comes from its current
      // contents alone: plain text, a PNG cut to its first 40 bytes, a 64x48 image and finally an
      // oversized file.
      Path text = Files.writeString(this.dir.resolve("a.png"), "not an image");
      assertCode("not_png", text);
      byte[] broken = Files.readAllBytes(this.dir.resolve("Alex.png"));
      Files.write(text, java.util.Arrays.copyOf(broken, 40));
      assertCode("invalid_png", text);
      assertCode("invalid_size", this.png("wide.png", 64, 48, false));
      try (RandomAccessFile huge = new RandomAccessFile(text.toFile(), "rw")) {
         // 33554433 bytes is one byte over 32 MiB (33554432).
         huge.setLength(33554433L);
      }

      assertCode("file_too_large", text);
      assertEquals(1, this.library.skins().size());
   }

   @Test
   void selectionAndModelsGiveTheLocalPlayerSkin() throws IOException {
      this.library.importPng(this.png("steve.png", 64, 64, false));
      SkinEntry entry = this.library.skins().get(0);
      PlayerSkin original = this.library.originalTextures();
      assertTrue(this.library.isOriginalActive());
      assertNull(this.library.activeOverrideTextures());

      long revision = this.library.syncRevision();
      this.library.select(entry);
      assertNotEquals(revision, this.library.syncRevision());
      assertTrue(this.library.isActive(entry));
      PlayerSkin override = this.library.activeOverrideTextures();
      assertEquals(this.library.texturesFor(entry).body(), override.body());
      // steve.png has no blank arm columns, and its override comes out wide.
      assertEquals(PlayerModelType.WIDE, override.model());
      assertArrayEquals(Files.readAllBytes(this.skins.resolve(entry.file())), this.library.exportSyncSnapshot().pngBytes());

      this.library.setSelectedModel(SkinModel.SLIM);
      assertEquals(SkinModel.SLIM, entry.model());
      assertEquals(PlayerModelType.SLIM, this.library.activeOverrideTextures().model());
      this.library.setShowCape(false);
      assertNull(this.library.activeOverrideTextures().cape());

      this.library.selectOriginal();
      assertFalse(this.library.isActive(entry));
      this.library.setShowCape(true);
      // With the original active, setting SLIM goes to originalModel; the entry keeps the SLIM it
      // was given earlier.
      this.library.setSelectedModel(SkinModel.SLIM);
      assertEquals(SkinModel.SLIM, this.library.originalModel());
      assertEquals(SkinModel.SLIM, entry.model());
      override = this.library.activeOverrideTextures();
      // A forced model makes an override even for the original skin, with the account's body and
      // only the model changed. Once back on AUTO, with the cape shown again, no override is left.
      assertEquals(original.body(), override.body());
      assertEquals(PlayerModelType.SLIM, override.model());
      this.library.setSelectedModel(SkinModel.AUTO);
      assertNull(this.library.activeOverrideTextures());
   }

   @Test
   void favouriteRenameAndDelete() throws IOException {
      this.library.importPng(this.png("steve.png", 64, 64, false));
      SkinEntry entry = this.library.skins().get(0);
      this.library.toggleFavorite(entry);
      assertTrue(entry.favorite());
      this.library.rename(entry, "Mine");
      assertEquals("Mine", entry.name());

      this.library.select(entry);
      // Deleting the selected entry removes its copied file and falls back to the original.
      this.library.delete(entry);
      assertTrue(this.library.skins().isEmpty());
      assertFalse(Files.exists(this.skins.resolve(entry.file())));
      assertTrue(this.library.isOriginalActive());
   }

   @Test
   void followsPngsAddedToAndRemovedFromTheFolder() throws IOException {
      // Copying straight into skinshift/skins bypasses importPng. refreshFromFolder must find the
      // file, name it after the file without .png, and treat the 128x128 image with blank columns
      // as slim.
      Path file = Files.copy(this.png("dropped.png", 128, 128, true), this.skins.resolve("dropped.png"));
      this.library.refreshFromFolder();
      SkinEntry entry = this.library.skins().get(0);
      assertEquals("dropped", entry.name());
      assertTrue(entry.effectiveSlim());

      this.library.select(entry);
      // Deleting the selected skin's file and refreshing drops both the entry and the selection.
      Files.delete(file);
      this.library.refreshFromFolder();
      assertTrue(this.library.skins().isEmpty());
      assertTrue(this.library.isOriginalActive());
   }

   @Test
   void aNewLibraryFindsEntriesSelectionAndSettingsAgain() throws IOException {
      this.library.importPng(this.png("steve.png", 64, 64, false));
      SkinEntry entry = this.library.skins().get(0);
      this.library.select(entry);
      this.library.toggleFavorite(entry);
      this.library.rename(entry, "Renamed");
      this.library.setSelectedModel(SkinModel.SLIM);
      this.library.setShowCape(false);
      this.library.setTransparency(true);
      // encodeMouseOpenBinding folds mouse button 4 into the single open-key code. After reload,
      // that code must still read as a mouse binding to button 4.
      this.library.setOpenKeyCode(SkinLibrary.encodeMouseOpenBinding(4));

      // A second library on the same dir has to read back everything set above, with the first
      // library left open.
      SkinLibrary reloaded = new SkinLibrary(this.dir);
      SkinEntry again = reloaded.skins().get(0);
      assertEquals(1, reloaded.skins().size());
      assertEquals("Renamed", again.name());
      assertTrue(again.favorite() && reloaded.isActive(again));
      assertEquals(SkinModel.SLIM, reloaded.selectedModel());
      assertFalse(reloaded.showCape());
      assertTrue(reloaded.transparency());
      assertTrue(SkinLibrary.isMouseOpenBinding(reloaded.openKeyCode()));
      assertEquals(4, SkinLibrary.decodeMouseOpenBinding(reloaded.openKeyCode()));
   }

   @Test
   void syncImagesKeepTheBaseLayerOpaqueUnlessTransparencyIsOn() throws IOException {
      // Both decodes read the same slim PNG, and getPixel gives ARGB, so >>> 24 is the alpha byte.
      // With transparency off the blank pixel becomes opaque; with it on the pixel keeps alpha 0.
      byte[] png = Files.readAllBytes(this.png("clear.png", 64, 64, true));
      // The columns a slim arm leaves empty lie in the base layer row (y 16 to 31).
      assertEquals(0xFF, SkinLibrary.decodeSyncImage(png, false).getPixel(54, 20) >>> 24);
      assertEquals(0, SkinLibrary.decodeSyncImage(png, true).getPixel(54, 20) >>> 24);
   }
}
