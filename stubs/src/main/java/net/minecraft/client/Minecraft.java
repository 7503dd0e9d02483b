// Stand-in for the game client: the local profile, the open screen, the players, the textures, and the 20-a-second tick.
package net.minecraft.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;

public class Minecraft {
    /** Run at the end of every tick, after the queued tasks and the screen's tick (the loaders' client tick events). */
    public static final List<Consumer<Minecraft>> TICK_HOOKS = new CopyOnWriteArrayList<>();
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public volatile AbstractClientPlayer player;
    private final GameProfile profile;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final SkinManager skinManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, AbstractClientPlayer> otherPlayers = new LinkedHashMap<>();
    private volatile ClientPacketListener connection;
    private volatile boolean running = true;

    /** A headless client with an 854x480 window at GUI scale 2. */
    public Minecraft(String playerName, File gameDirectory) {
        this(playerName, gameDirectory, null, 854, 480, 2);
    }

    /** skinUrl: where the local profile's skin is downloaded from, or null for the default skin. */
    public Minecraft(String playerName, File gameDirectory, String skinUrl, int width, int height, int guiScale) {
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("standin:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName);
        this.window = new Window(width, height, guiScale);
        this.skinManager = new SkinManager(profile);
        instance = this;
        if (skinUrl != null) skinManager.download(this, skinUrl);
    }

    public static Minecraft getInstance() { return instance; }

    /** One client tick: the queued tasks, the screen's tick, then every tick hook. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        for (Consumer<Minecraft> hook : TICK_HOOKS) hook.accept(this);
    }

    /** Queues a task for the next tick; safe from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public SkinManager getSkinManager() { return skinManager; }

    public GameProfile getGameProfile() { return profile; }

    public ClientPacketListener getConnection() { return connection; }

    /** Joined (a local player appears and the screen closes) or left (players gone, title screen). */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
        if (connection != null) {
            player = new AbstractClientPlayer(profile);
            gui.setScreen(null);
        } else {
            player = null;
            synchronized (otherPlayers) {
                otherPlayers.clear();
            }
            gui.setScreen(new TitleScreen());
        }
    }

    public void addPlayer(UUID id, String name) {
        synchronized (otherPlayers) {
            otherPlayers.put(id, new AbstractClientPlayer(new GameProfile(id, name)));
        }
    }

    public void removePlayer(UUID id) {
        synchronized (otherPlayers) {
            otherPlayers.remove(id);
        }
    }

    /** The local player (when in game) first, then the other players. */
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> result = new ArrayList<>();
        AbstractClientPlayer local = player;
        if (local != null) result.add(local);
        synchronized (otherPlayers) {
            result.addAll(otherPlayers.values());
        }
        return result;
    }

    /** Text input starts or stops with a text field's focus; the stand-in has no native text input to switch. */
    public void onTextInputFocusChange(GuiEventListener listener, boolean focused) {
    }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    /** The screen layer of the client. */
    public final class Gui {
        private Screen screen;

        public Screen screen() { return screen; }

        /** Shows a screen (laid out for the window's GUI size); null closes it, or shows the title screen when not in game. */
        public void setScreen(Screen next) {
            if (next == null && player == null) next = new TitleScreen();
            Screen previous = screen;
            if (previous != null && previous != next) previous.removed();
            screen = next;
            if (next != null) next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
