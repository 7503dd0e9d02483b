package com.melmevik.skinshift.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The skins on disk: PNGs in <game dir>/skinshift/skins, and the entries, the active choice and the
 * settings in <game dir>/skinshift/library.json. Every change is saved at once. Imports run on a
 * worker thread, so changes are made under this instance's lock and skins() hands out a list that
 * is replaced, never changed. Textures are made and released on the client thread only.
 */
public final class SkinLibrary {
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   /**
    * 32 MiB, the sync limit.
    */
   private static final int MAX_BYTES = 33554432;
   private static final byte[] PNG_SIGNATURE = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
   private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
   /**
    * A mouse button b is stored as MOUSE_BINDING + b, above every key scancode.
    */
   private static final int MOUSE_BINDING = 65536;
   /**
    * The SDL scancode of K.
    */
   private static final int DEFAULT_OPEN_KEY = 14;
   private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
   private static final AtomicInteger TEXTURE_IDS = new AtomicInteger();
   private static volatile SkinLibrary instance;
   private final Path libraryFile;
   private final Path skinsDir;
   /**
    * File name to registered texture; null marks a file that did not load.
    */
   private final Map<String, Identifier> textures = new HashMap<>();
   private volatile List<SkinEntry> skins = List.of();
   /**
    * The active entry's file; null means the original skin is active.
    */
   private volatile String activeFile;
   private volatile SkinModel originalModel;
   private volatile int openKey;
   private volatile boolean showCape;
   private volatile boolean transparency;
   private volatile long revision;
   private String knownOriginalUrl;

   SkinLibrary(Path gameDirectory) {
      Path root = gameDirectory.resolve("skinshift");
      this.libraryFile = root.resolve("library.json");
      this.skinsDir = root.resolve("skins");
      Stored stored = null;
      try {
         if (Files.isRegularFile(this.libraryFile)) {
            stored = GSON.fromJson(Files.readString(this.libraryFile), Stored.class);
         }
      } catch (IOException | RuntimeException ex) {
         // An unreadable library file starts an empty library; the PNGs are found again below.
         stored = null;
      }

      if (stored == null) {
         stored = new Stored();
      }

      List<SkinEntry> loaded = new ArrayList<>();
      if (stored.skins != null) {
         for (SkinEntry entry : stored.skins) {
            if (entry != null && entry.file() != null && entry.name() != null) {
               loaded.add(entry);
            }
         }
      }

      this.skins = List.copyOf(loaded);
      this.activeFile = stored.active;
      this.originalModel = stored.originalModel == null ? SkinModel.AUTO : stored.originalModel;
      this.openKey = stored.openKey;
      this.showCape = stored.showCape;
      this.transparency = stored.transparency;
      this.refreshFromFolder();
      if (this.activeEntry() == null) {
         this.activeFile = null;
      }
   }

   public static SkinLibrary get() {
      SkinLibrary library = instance;
      if (library == null) {
         synchronized (SkinLibrary.class) {
            if (instance == null) {
               instance = new SkinLibrary(Minecraft.getInstance().gameDirectory.toPath());
            }

            library = instance;
         }
      }

      return library;
   }

   public List<SkinEntry> skins() {
      return this.skins;
   }

   /**
    * A PNG with no entry gets one (model AUTO, slim detected from the pixels, untrusted); an entry
    * whose file is gone is dropped, and the original becomes active if it was the active one.
    */
   public synchronized void refreshFromFolder() {
      List<String> files = new ArrayList<>();
      try {
         Files.createDirectories(this.skinsDir);
         try (Stream<Path> list = Files.list(this.skinsDir)) {
            list.filter(Files::isRegularFile).map(path -> path.getFileName().toString()).filter(SkinLibrary::isPngName).forEach(files::add);
         }
      } catch (IOException ex) {
         return;
      }

      Collections.sort(files);
      List<SkinEntry> next = new ArrayList<>();
      boolean changed = false;
      for (SkinEntry entry : this.skins) {
         // Removing the name also drops a second entry for the same file.
         if (files.remove(entry.file())) {
            next.add(entry);
         } else {
            this.forget(entry.file());
            changed = true;
         }
      }

      for (String file : files) {
         next.add(new SkinEntry(file, stripPng(file), SkinModel.AUTO, this.detectSlim(file)));
         changed = true;
      }

      if (changed) {
         this.skins = List.copyOf(next);
         this.save();
      }
   }

   public boolean openSkinsFolder() {
      try {
         Files.createDirectories(this.skinsDir);
         Util.getPlatform().openPath(this.skinsDir);
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public void importPng(Path path) throws IOException {
      if (Files.size(path) > MAX_BYTES) {
         throw new IOException("file_too_large");
      }

      this.add(Files.readAllBytes(path), stripPng(path.getFileName().toString()), null, null, null);
   }

   public void importUrl(String url) throws IOException, InterruptedException {
      URI uri = httpUri(url);
      byte[] bytes = download(uri);
      String path = uri.getPath() == null ? "" : uri.getPath();
      String name = stripPng(path.substring(path.lastIndexOf('/') + 1));
      this.add(bytes, name.isBlank() ? uri.getHost() : name, null, "url", url.trim());
   }

   /**
    * Looks the name up in the account service (name to id, then the id's profile with its base64
    * textures property) and imports the skin it names; its slim metadata is trusted.
    */
   public void importPlayer(String player) throws IOException, InterruptedException {
      String name = player.trim();
      if (!PLAYER_NAME.matcher(name).matches()) {
         throw new IOException("invalid_player");
      }

      // One setting points both lookups at another service, e.g. the stand-in on this machine.
      String base = System.getProperty("skinshift.accountService");
      String service = base == null ? null : base.replaceAll("/+$", "");
      JsonObject user = json(download(httpUri((service == null ? "https://api.mojang.com" : service) + "/users/profiles/minecraft/" + name)));
      if (user == null || !user.has("id")) {
         throw new IOException("player_not_found");
      }

      String id = user.get("id").getAsString();
      String playerName = user.has("name") ? user.get("name").getAsString() : name;
      JsonObject profile = json(download(httpUri((service == null ? "https://sessionserver.mojang.com" : service) + "/session/minecraft/profile/" + id)));
      JsonObject skin = null;
      if (profile != null && profile.get("properties") instanceof JsonArray properties) {
         for (JsonElement property : properties) {
            if (property instanceof JsonObject object && object.has("name") && object.has("value") && "textures".equals(object.get("name").getAsString())) {
               JsonObject textures = object(json(Base64.getDecoder().decode(object.get("value").getAsString())), "textures");
               skin = object(textures, "SKIN");
            }
         }
      }

      if (skin == null || !skin.has("url")) {
         throw new IOException("player_no_skin");
      }

      JsonObject metadata = object(skin, "metadata");
      boolean slim = metadata != null && metadata.has("model") && "slim".equals(metadata.get("model").getAsString());
      this.add(download(httpUri(skin.get("url").getAsString())), playerName, slim, "player", playerName);
   }

   public synchronized void select(SkinEntry entry) {
      this.activeFile = entry.file();
      this.save();
   }

   public synchronized void selectOriginal() {
      this.activeFile = null;
      this.save();
   }

   public boolean isActive(SkinEntry entry) {
      return entry != null && entry.file().equals(this.activeFile);
   }

   public boolean isOriginalActive() {
      return this.activeFile == null;
   }

   /**
    * The model of the active choice: the active entry's, or the original's.
    */
   public SkinModel selectedModel() {
      SkinEntry active = this.activeEntry();
      return active == null ? this.originalModel : active.model();
   }

   public synchronized void setSelectedModel(SkinModel model) {
      SkinEntry active = this.activeEntry();
      if (active == null) {
         this.originalModel = model;
      } else {
         active.setModel(model);
      }

      this.save();
   }

   public SkinModel originalModel() {
      return this.originalModel;
   }

   /**
    * The account's own skin as the game has it, never the local player's overridden one.
    */
   public PlayerSkin originalTextures() {
      Minecraft client = Minecraft.getInstance();
      return client.getSkinManager().getInsecureSkin(client.getGameProfile());
   }

   /**
    * Registers the entry's PNG once per file and reuses it; a file that does not load shows the
    * original skin's body.
    */
   public PlayerSkin texturesFor(SkinEntry entry) {
      Identifier id;
      if (this.textures.containsKey(entry.file())) {
         id = this.textures.get(entry.file());
      } else {
         id = this.loadTexture(entry.file());
         this.textures.put(entry.file(), id);
      }

      ClientAsset.Texture body = id == null ? this.originalTextures().body() : new ClientAsset.ResourceTexture(id, id);
      return new PlayerSkin(body, null, null, entry.effectiveSlim() ? PlayerModelType.SLIM : PlayerModelType.WIDE, false);
   }

   public PlayerSkin selectedTextures() {
      PlayerSkin override = this.activeOverrideTextures();
      return override == null ? this.originalTextures() : override;
   }

   /**
    * The local player's skin, with the original's cape and elytra only while show cape is on; null
    * when it would equal the vanilla skin.
    */
   public PlayerSkin activeOverrideTextures() {
      PlayerSkin original = this.originalTextures();
      SkinEntry active = this.activeEntry();
      PlayerSkin base = active == null ? new PlayerSkin(original.body(), null, null, this.originalModelType(original), original.secure()) : this.texturesFor(active);
      PlayerSkin override = new PlayerSkin(base.body(), this.showCape ? original.cape() : null, this.showCape ? original.elytra() : null, base.model(), base.secure());
      return override.equals(original) ? null : override;
   }

   public synchronized void toggleFavorite(SkinEntry entry) {
      entry.setFavorite(!entry.favorite());
      this.save();
   }

   public synchronized void rename(SkinEntry entry, String name) {
      entry.setName(name);
      this.save();
   }

   public synchronized void delete(SkinEntry entry) throws IOException {
      Files.deleteIfExists(this.skinsDir.resolve(entry.file()));
      List<SkinEntry> next = new ArrayList<>(this.skins);
      next.removeIf(other -> other.file().equals(entry.file()));
      this.skins = List.copyOf(next);
      this.forget(entry.file());
      this.save();
   }

   /**
    * -1 means no binding; see isMouseOpenBinding for mouse buttons.
    */
   public int openKeyCode() {
      return this.openKey;
   }

   public synchronized void setOpenKeyCode(int openKey) {
      this.openKey = openKey;
      this.save();
   }

   public static boolean isMouseOpenBinding(int binding) {
      return binding > MOUSE_BINDING;
   }

   public static int decodeMouseOpenBinding(int binding) {
      return binding - MOUSE_BINDING;
   }

   /**
    * Mouse buttons in SDL numbering, 1 to 8.
    */
   public static int encodeMouseOpenBinding(int button) {
      return MOUSE_BINDING + button;
   }

   public boolean showCape() {
      return this.showCape;
   }

   public synchronized void setShowCape(boolean showCape) {
      this.showCape = showCape;
      this.save();
   }

   public boolean transparency() {
      return this.transparency;
   }

   public synchronized void setTransparency(boolean transparency) {
      this.transparency = transparency;
      this.save();
   }

   /**
    * Moves on with every saved change, a superset of the changes to exportSyncSnapshot(), and when
    * the game's skin of the account arrives or changes.
    */
   public synchronized long syncRevision() {
      String url = this.originalTextureUrl();
      if (!Objects.equals(url, this.knownOriginalUrl)) {
         this.knownOriginalUrl = url;
         this.revision++;
      }

      return this.revision;
   }

   /**
    * For the original, no bytes, and the URL of the account's downloaded skin texture if it has
    * one.
    */
   public SyncSnapshot exportSyncSnapshot() throws IOException {
      SkinEntry active = this.activeEntry();
      if (active == null) {
         PlayerSkin original = this.originalTextures();
         return new SyncSnapshot(true, null, this.originalTextureUrl(), this.showCape, this.transparency, this.originalModel, this.originalModelType(original) == PlayerModelType.SLIM);
      }

      byte[] bytes = Files.readAllBytes(this.skinsDir.resolve(active.file()));
      return new SyncSnapshot(false, bytes, null, this.showCape, this.transparency, active.model(), active.effectiveSlim());
   }

   /**
    * With transparency off, the base layer regions of the 64x64 layout (scaled for larger skins;
    * only the top half for the 64x32 layout) are made opaque, as the game keeps them.
    */
   public static NativeImage decodeSyncImage(byte[] png, boolean transparency) throws IOException {
      NativeImage image = NativeImage.read(png);
      if (!transparency) {
         int scale = image.getWidth() / 64;
         makeOpaque(image, 0, 0, 32, 16, scale);
         makeOpaque(image, 0, 16, 64, 32, scale);
         if (image.getHeight() == image.getWidth()) {
            makeOpaque(image, 16, 48, 48, 64, scale);
         }
      }

      return image;
   }

   public static Identifier registerRuntimeTexture(String prefix, DynamicTexture texture) {
      String path = prefix.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + "_" + TEXTURE_IDS.incrementAndGet();
      Identifier id = Identifier.fromNamespaceAndPath("skinshift", path);
      Minecraft.getInstance().getTextureManager().register(id, texture);
      return id;
   }

   /**
    * Checks and decodes the bytes, then writes them under a free file name and adds the entry, in
    * one step under the lock so a folder scan never sees the file without its entry.
    */
   private void add(byte[] bytes, String name, Boolean trustedSlim, String sourceType, String sourceKey) throws IOException {
      if (bytes.length > MAX_BYTES) {
         throw new IOException("file_too_large");
      }

      if (bytes.length < 8 || !Arrays.equals(bytes, 0, 8, PNG_SIGNATURE, 0, 8)) {
         throw new IOException("not_png");
      }

      NativeImage image;
      try {
         image = NativeImage.read(bytes);
      } catch (Exception ex) {
         throw new IOException("invalid_png", ex);
      }

      boolean slim;
      try {
         // The sync server's sizes: square or twice as wide as high, width 64 to 2048, width/64 a
         // power of two.
         int width = image.getWidth();
         int height = image.getHeight();
         if (height != width && width != height * 2 || width < 64 || width > 2048 || width % 64 != 0 || Integer.bitCount(width / 64) != 1) {
            throw new IOException("invalid_size");
         }

         slim = trustedSlim != null ? trustedSlim : detectSlim(image);
      } finally {
         image.close();
      }

      synchronized (this) {
         Files.createDirectories(this.skinsDir);
         String base = name.replaceAll("[^A-Za-z0-9_.-]", "_");
         base = base.isBlank() ? "skin" : base.substring(0, Math.min(64, base.length()));
         String file = base + ".png";
         for (int i = 2; Files.exists(this.skinsDir.resolve(file)) || this.entryFor(file) != null; i++) {
            file = base + "_" + i + ".png";
         }

         Files.write(this.skinsDir.resolve(file), bytes, StandardOpenOption.CREATE_NEW);
         List<SkinEntry> next = new ArrayList<>(this.skins);
         next.add(new SkinEntry(file, name, SkinModel.AUTO, slim, trustedSlim != null, false, sourceType, sourceKey));
         this.skins = List.copyOf(next);
         this.save();
      }
   }

   private void save() {
      this.revision++;
      Stored stored = new Stored();
      stored.skins = this.skins;
      stored.active = this.activeFile;
      stored.originalModel = this.originalModel;
      stored.openKey = this.openKey;
      stored.showCape = this.showCape;
      stored.transparency = this.transparency;
      try {
         Files.createDirectories(this.libraryFile.getParent());
         Files.writeString(this.libraryFile, GSON.toJson(stored));
      } catch (IOException ex) {
         // The library stays usable in memory; the next change tries again.
      }
   }

   private SkinEntry activeEntry() {
      String file = this.activeFile;
      return file == null ? null : this.entryFor(file);
   }

   private SkinEntry entryFor(String file) {
      for (SkinEntry entry : this.skins) {
         if (entry.file().equals(file)) {
            return entry;
         }
      }

      return null;
   }

   private String originalTextureUrl() {
      return this.originalTextures().body() instanceof ClientAsset.DownloadedTexture downloaded ? downloaded.url() : null;
   }

   private PlayerModelType originalModelType(PlayerSkin original) {
      return switch (this.originalModel) {
         case CLASSIC -> PlayerModelType.WIDE;
         case SLIM -> PlayerModelType.SLIM;
         case AUTO -> original.model();
      };
   }

   private Identifier loadTexture(String file) {
      try {
         NativeImage image = NativeImage.read(Files.readAllBytes(this.skinsDir.resolve(file)));
         return registerRuntimeTexture("skin", new DynamicTexture(() -> "skinshift " + file, image));
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Drops the file's texture; the original becomes active if the file was the active one.
    */
   private void forget(String file) {
      if (file.equals(this.activeFile)) {
         this.activeFile = null;
      }

      Identifier id = this.textures.remove(file);
      if (id != null) {
         Minecraft.getInstance().getTextureManager().release(id);
      }
   }

   private boolean detectSlim(String file) {
      try {
         NativeImage image = NativeImage.read(Files.readAllBytes(this.skinsDir.resolve(file)));
         try {
            return detectSlim(image);
         } finally {
            image.close();
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Slim arms are 3px wide, which leaves the last two columns of the right arm's back face (x 54
    * to 55, y 20 to 31 in the 64x64 layout) empty. The 64x32 layout has classic arms only.
    */
   private static boolean detectSlim(NativeImage image) {
      int scale = image.getWidth() / 64;
      if (image.getHeight() != image.getWidth() || scale == 0) {
         return false;
      }

      for (int y = 20 * scale; y < 32 * scale; y++) {
         for (int x = 54 * scale; x < 56 * scale; x++) {
            if ((image.getPixel(x, y) >>> 24) != 0) {
               return false;
            }
         }
      }

      return true;
   }

   private static void makeOpaque(NativeImage image, int x1, int y1, int x2, int y2, int scale) {
      for (int y = y1 * scale; y < Math.min(y2 * scale, image.getHeight()); y++) {
         for (int x = x1 * scale; x < Math.min(x2 * scale, image.getWidth()); x++) {
            image.setPixel(x, y, image.getPixel(x, y) | -16777216);
         }
      }
   }

   private static boolean isPngName(String file) {
      return file.toLowerCase(Locale.ROOT).endsWith(".png");
   }

   private static String stripPng(String file) {
      return isPngName(file) ? file.substring(0, file.length() - 4) : file;
   }

   private static URI httpUri(String value) throws IOException {
      try {
         URI uri = new URI(value.trim());
         String scheme = uri.getScheme();
         if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && uri.getHost() != null) {
            return uri;
         }
      } catch (URISyntaxException ex) {
         // Falls through to the error code below.
      }

      throw new IOException("invalid_url");
   }

   /**
    * A timeout surfaces as the HttpTimeoutException the client throws; a status outside 2xx as
    * http_<status>.
    */
   private static byte[] download(URI uri) throws IOException, InterruptedException {
      HttpRequest request = HttpRequest.newBuilder(uri).GET().timeout(Duration.ofSeconds(15)).header("User-Agent", "SkinShift/1.0.1").build();
      HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
      try (InputStream in = response.body()) {
         if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("http_" + response.statusCode());
         }

         byte[] bytes = in.readNBytes(MAX_BYTES + 1);
         if (bytes.length > MAX_BYTES) {
            throw new IOException("file_too_large");
         }

         return bytes;
      }
   }

   /**
    * Null for an empty body or anything but a JSON object.
    */
   private static JsonObject json(byte[] bytes) {
      String text = new String(bytes, StandardCharsets.UTF_8);
      if (text.isBlank()) {
         return null;
      }

      return JsonParser.parseString(text) instanceof JsonObject object ? object : null;
   }

   private static JsonObject object(JsonObject parent, String key) {
      return parent != null && parent.get(key) instanceof JsonObject object ? object : null;
   }

   public record SyncSnapshot(boolean original, byte[] pngBytes, String originalTextureUrl, boolean showCape, boolean transparency, SkinModel selectedModel, boolean effectiveSlim) {
   }

   /**
    * The library file; fields missing from it keep these defaults.
    */
   private static final class Stored {
      private List<SkinEntry> skins = new ArrayList<>();
      private String active;
      private SkinModel originalModel = SkinModel.AUTO;
      private int openKey = DEFAULT_OPEN_KEY;
      private boolean showCape = true;
      private boolean transparency;
   }
}
