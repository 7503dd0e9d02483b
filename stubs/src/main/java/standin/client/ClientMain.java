// The stand-in client program: builds the client, opens the title screen, runs 20 ticks a second and takes typed commands from its input.
package standin.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import standin.net.ClientNetwork;

public final class ClientMain {
    private static final int ESCAPE = 41;
    private static final long TICK_NANOS = 50_000_000L;
    /** Put on the queue by the reader thread at the end of the input. */
    private static final String END_OF_INPUT = new String("end of input");

    private final Minecraft minecraft;
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private double mouseX = -1;
    private double mouseY = -1;
    /** Ticks the command reader still waits before taking the next command, and what it prints then. */
    private int busyTicks;
    private String replyAfterTicks;
    private int heldKey = -1;

    private ClientMain(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Args: [client] --name NAME --dir GAMEDIR [--skin URL] [--size WxH] [--gui-scale N] (--loader and --mod are the host's). */
    public static void main(String[] args) throws InterruptedException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].startsWith("--")) options.put(args[i].substring(2), args[++i]);
        }
        String[] size = options.getOrDefault("size", "854x480").split("x");
        Minecraft minecraft = new Minecraft(options.getOrDefault("name", "Player"),
                new File(options.getOrDefault("dir", ".")), options.get("skin"),
                Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                Integer.parseInt(options.getOrDefault("gui-scale", "2")));
        minecraft.gui.setScreen(new TitleScreen());
        new ClientMain(minecraft).run();
        System.exit(0);
    }

    private void run() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) input.add(line);
            } catch (IOException ex) {
                System.err.println("Input failed: " + ex);
            }
            input.add(END_OF_INPUT);
        }, "Client input");
        reader.setDaemon(true);
        reader.start();
        print("ready");

        long nextTick = System.nanoTime();
        while (minecraft.isRunning()) {
            String line;
            while (busyTicks == 0 && minecraft.isRunning() && (line = input.poll()) != null) {
                if (line == END_OF_INPUT) minecraft.stop();
                else if (!line.isBlank()) command(line);
            }
            if (!minecraft.isRunning()) break;
            try {
                minecraft.tick();
            } catch (RuntimeException | LinkageError ex) {
                ex.printStackTrace();
            }
            afterTick();
            nextTick += TICK_NANOS;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else nextTick = System.nanoTime();
        }
        if (minecraft.getConnection() != null) ClientNetwork.disconnect();
        System.out.flush();
    }

    private void afterTick() {
        if (heldKey >= 0) {
            InputConstants.setKeyDown(heldKey, false);
            heldKey = -1;
        }
        if (busyTicks > 0 && --busyTicks == 0) print(replyAfterTicks);
    }

    private void command(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "connect" -> {
                    int colon = words[1].lastIndexOf(':');
                    ClientNetwork.connect(words[1].substring(0, colon), Integer.parseInt(words[1].substring(colon + 1)));
                    print("ok");
                }
                case "disconnect" -> {
                    ClientNetwork.disconnect();
                    print("ok");
                }
                case "screen" -> {
                    Screen screen = minecraft.gui.screen();
                    print(screen == null ? "none" : screen.getClass().getName());
                }
                case "click" -> {
                    MouseButtonEvent event = mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    if (screen() != null) screen().mouseClicked(event, false);
                    if (screen() != null) screen().mouseReleased(event);
                    print("ok");
                }
                case "drag" -> {
                    drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    print("ok");
                }
                case "scroll" -> {
                    mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 1);
                    if (screen() != null) screen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                    print("ok");
                }
                case "type" -> {
                    String text = line.strip().length() > 4 ? line.strip().substring(5) : "";
                    text.codePoints().forEach(codepoint -> {
                        if (screen() != null) screen().charTyped(new CharacterEvent(codepoint));
                    });
                    print("ok");
                }
                case "key" -> key(Integer.parseInt(words[1]));
                case "wait" -> {
                    int ticks = Integer.parseInt(words[1]);
                    if (ticks <= 0) print("ok");
                    else later(ticks, "ok");
                }
                case "shot" -> {
                    shot(Path.of(words[1]));
                    print("ok");
                }
                case "players" -> {
                    for (AbstractClientPlayer player : minecraft.players()) {
                        PlayerSkin skin = player.getSkin();
                        print("player " + player.getGameProfile().name() + " " + player.getUUID() + " "
                                + skin.body().texturePath() + " " + skin.model() + " "
                                + (skin.cape() == null ? "none" : skin.cape().texturePath()));
                    }
                    print("ok");
                }
                case "texture" -> {
                    if (!(minecraft.getTextureManager().getTexture(Identifier.parse(words[1])) instanceof DynamicTexture texture)
                            || texture.getPixels() == null) {
                        print("error: no pixels for " + words[1]);
                    } else {
                        texture.getPixels().writeToFile(Path.of(words[2]));
                        print("ok");
                    }
                }
                case "quit" -> minecraft.stop();
                default -> print("error: unknown command " + words[0]);
            }
        } catch (Exception ex) {
            print("error: " + ex);
        }
    }

    private Screen screen() { return minecraft.gui.screen(); }

    private MouseButtonEvent mouse(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button));
    }

    /** Press at the start, move in steps of at most 8 GUI pixels, release at the end (left button). */
    private void drag(double x1, double y1, double x2, double y2) {
        MouseButtonEvent press = mouse(x1, y1, 1);
        if (screen() != null) screen().mouseClicked(press, false);
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8.0));
        for (int i = 1; i <= steps; i++) {
            double lastX = mouseX;
            double lastY = mouseY;
            MouseButtonEvent move = mouse(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 1);
            if (screen() != null) screen().mouseDragged(move, mouseX - lastX, mouseY - lastY);
        }
        if (screen() != null) screen().mouseReleased(mouse(x2, y2, 1));
    }

    /** The key goes to the open screen (Escape in game with no screen opens the pause menu) and stays held for one tick. */
    private void key(int scancode) {
        InputConstants.setKeyDown(scancode, true);
        heldKey = scancode;
        if (screen() != null) screen().keyPressed(new KeyEvent(scancode));
        else if (scancode == ESCAPE && minecraft.player != null) minecraft.gui.setScreen(new PauseScreen());
        later(1, "ok");
    }

    private void later(int ticks, String reply) {
        busyTicks = ticks;
        replyAfterTicks = reply;
    }

    /** Draws the open screen (over a plain world colour when in game) into an image of the window's size. */
    private void shot(Path file) throws IOException {
        Window window = minecraft.getWindow();
        NativeImage image = new NativeImage(window.getWidth(), window.getHeight(), true);
        try {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, window.getGuiScale());
            Screen screen = screen();
            if (minecraft.player != null) graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0xFF78A7FF);
            if (screen != null) {
                screen.extractBackground(graphics, (int) Math.floor(mouseX), (int) Math.floor(mouseY), 0);
                screen.extractRenderState(graphics, (int) Math.floor(mouseX), (int) Math.floor(mouseY), 0);
            }
            image.writeToFile(file);
        } finally {
            image.close();
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
