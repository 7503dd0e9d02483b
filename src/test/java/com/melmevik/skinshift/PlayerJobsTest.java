package com.melmevik.skinshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the skins mod as a player runs it: the stand-in client (1080x800 pixels, GUI scale 2,
 * so the skins screen draws 3 pixels a unit) with the mod from its classes, a server and the account
 * service. Clicks are GUI coordinates of what the shots show; results are what the player sees.
 */
class PlayerJobsTest {
    private static final String SKINS = "com.melmevik.skinshift.client.SkinShiftScreen";
    private static final String INPUT = "com.melmevik.skinshift.client.SkinShiftImportInputScreen";
    private static final String SETTINGS = "com.melmevik.skinshift.client.SkinShiftSettingsScreen";
    private static final String DELETE = "com.melmevik.skinshift.client.SkinShiftDeleteScreen";
    private static final String PAUSE = "net.minecraft.client.gui.screens.PauseScreen";
    /**
     * Solid skin colours that png writes and that pixel checks compare against, as 24-bit RGB
     * without alpha.
     */
    private static final int RED = 0xDC1E1E;
    private static final int GREEN = 0x1EC81E;
    private static final int BLUE = 0x1E1EDC;
    private static final int YELLOW = 0xF0F000;
    private static final int CYAN = 0x00C8C8;
    private static final int MAGENTA = 0xC800C8;
    /** Error text of the skins screen, and of the input and delete screens. */
    private static final int SCREEN_ERROR = 0xFF7777;
    private static final int DIALOG_ERROR = 0xFF6B6B;

    @TempDir
    static Path shared;
    private static StandIn profiles;
    private static StandIn server;
    @TempDir
    Path dir;
    private Path game;
    private Path skins;
    private Path bin;
    private final List<StandIn> clients = new ArrayList<>();

    @BeforeAll
    static void startServices() throws IOException {
        // Cases for the import tests: a wide skin, a slim one, a player file with no skin, bytes
        // that are not a PNG, and a PNG of unsupported size.
        Path players = Files.createDirectories(shared.resolve("players"));
        png(players.resolve("Alice.png"), 64, 64, RED, false);
        png(players.resolve("Sara.slim.png"), 64, 64, BLUE, true);
        Files.createFile(players.resolve("Nobody.noskin"));
        Files.writeString(players.resolve("Junk.png"), "GIF89a, not a PNG");
        png(players.resolve("Odd.png"), 100, 50, RED, false);
        profiles = StandIn.profiles(players);
        server = StandIn.server();
    }

    @AfterAll
    static void stopServices() throws InterruptedException {
        // The null checks cover a startServices call that failed before both services were set.
        if (server != null) server.close();
        if (profiles != null) profiles.close();
    }

    @BeforeEach
    void folders() throws IOException {
        game = dir.resolve("game");
        // Created before the client starts, so a test can seed skins with png and have them listed
        // on the first open.
        skins = Files.createDirectories(game.resolve("skinshift/skins"));
        bin = Files.createDirectories(dir.resolve("bin"));
    }

    @AfterEach
    void quit() throws InterruptedException {
        // Closes each client that client() registered, including those a test already closed
        // itself.
        for (StandIn client : clients) client.close();
    }

    @Test
    void titleScreenButtonWithLivePreview() throws IOException {
        png(skins.resolve("Green.png"), 64, 64, GREEN, false);
        StandIn client = client();
        client.ok("wait 5");
        // Before a choice, the title screen preview shows the account's red skin. After picking
        // the green row and closing the skins screen, the preview shows green.
        assertEquals(RED, pixel(client.shot(shot()), 838, 330));
        client.ok("click 419 242");
        assertEquals(SKINS, client.ask("screen"));
        client.ok("click 150 169", "click 498 30");
        assertEquals("net.minecraft.client.gui.screens.TitleScreen", client.ask("screen"));
        assertEquals(GREEN, pixel(client.shot(shot()), 838, 330));
    }

    @Test
    void pauseMenuButtonWithPreview() throws IOException {
        StandIn client = inGame();
        // Key 41 opens the pause menu in game; the same key later closes menus.
        client.ok("key 41");
        assertEquals(PAUSE, client.ask("screen"));
        assertEquals(RED, pixel(client.shot(shot()), 842, 110));
        client.ok("click 421 142");
        assertEquals(SKINS, client.ask("screen"));
        client.ok("click 498 30");
        assertEquals(PAUSE, client.ask("screen"));
    }

    @Test
    void openKeyChosenInTheSettingsOpensTheScreenInGame() throws IOException {
        StandIn client = skinsInGame();
        // Opens settings, clicks the open key row, binds key 13, presses Done, closes the skins
        // screen, then leaves the pause menu, so no screen is open. Key 14 must do nothing, and
        // key 13 must open the skins screen.
        client.ok("click 468 30", "click 350 167", "key 13", "click 270 255", "click 498 30", "key 41");
        assertEquals("none", client.ask("screen"));
        client.ok("key 14");
        assertEquals("none", client.ask("screen"));
        client.ok("key 13");
        assertEquals(SKINS, client.ask("screen"));
    }

    @Test
    void selectSearchTurnScrollAndFollowTheFolder() throws IOException {
        png(skins.resolve("Blue.png"), 64, 64, BLUE, true);
        png(skins.resolve("Green.png"), 64, 64, GREEN, false);
        for (int i = 1; i <= 6; i++) png(skins.resolve("Y" + i + ".png"), 64, 64, YELLOW, false);
        png(skins.resolve("Zz.png"), 64, 64, CYAN, false);
        StandIn client = skinsInGame();
        client.ok("click 150 217");
        String[] me = me(client);
        // Choosing a folder skin makes the local player wear a mod texture. Dumping it and reading
        // pixel (8, 8) confirms it is the green file, and the first row goes back to the account's
        // own texture.
        assertTrue(me[3].startsWith("skinshift:"), me[3]);
        client.ok("texture " + me[3] + " " + dir.resolve("worn.png"));
        assertEquals(GREEN, pixel(ImageIO.read(dir.resolve("worn.png").toFile()), 8, 8));
        client.ok("click 150 121");
        assertTrue(me(client)[3].startsWith("minecraft:skins/"));

        assertEquals(RED, pixel(client.shot(shot()), 763, 332));
        // Dragging over the preview turns the model, so the same pixel no longer shows the red
        // account skin.
        client.ok("drag 426 166 480 166");
        assertNotEquals(RED, pixel(client.shot(shot()), 763, 332), "the preview turned");

        // Typing "gre" in the search field leaves Green first. Three backspaces (key 42) empty it
        // again, so the account's red row is back at the top.
        client.ok("click 115 77", "type gre");
        assertEquals(GREEN, face(client, 0));
        client.ok("key 42", "key 42", "key 42");
        assertEquals(RED, face(client, 0));
        client.ok("scroll 150 250 -3");
        assertEquals(YELLOW, face(client, 0));
        // The scroll wheel and then a drag along the list's edge must bring the yellow rows and
        // finally the cyan one into view.
        client.ok("drag 321 116 321 333");
        assertEquals(CYAN, face(client, 3));

        png(skins.resolve("Added.png"), 64, 64, MAGENTA, false);
        // The waits give the list time to pick up the added file and then its removal, with no
        // action from the player.
        client.ok("wait 45", "click 115 77", "type added");
        assertEquals(MAGENTA, face(client, 0));
        Files.delete(skins.resolve("Added.png"));
        client.ok("wait 45");
        assertNotEquals(MAGENTA, face(client, 0));
    }

    @Test
    void modelChipsSetTheLocalPlayersModel() throws IOException {
        png(skins.resolve("Blue.png"), 64, 64, BLUE, true);
        StandIn client = skinsInGame();
        client.ok("click 150 169");
        // Blue.png has the transparent area that png writes for slim skins. Selecting it gives
        // SLIM, which the chips then switch to WIDE and back, and "auto" keeps it.
        assertEquals("SLIM", me(client)[4]);
        client.ok("click 438 309");
        assertEquals("WIDE", me(client)[4]);
        client.ok("click 506 309");
        assertEquals("SLIM", me(client)[4]);
        client.ok("click 366 309");
        assertEquals("SLIM", me(client)[4], "auto keeps the detected slim model");
        client.ok("click 150 121");
        assertEquals("WIDE", me(client)[4]);
        // A chip also applies to the account's own skin: the account texture stays and only the
        // model changes to SLIM.
        client.ok("click 506 309");
        String[] me = me(client);
        assertTrue(me[3].startsWith("minecraft:skins/") && me[4].equals("SLIM"), String.join(" ", me));
    }

    @Test
    void importFileThroughTheSystemDialog() throws IOException {
        Path choice = dir.resolve("choice");
        script("zenity", "cat '" + choice + "'");
        StandIn client = skinsScreen();
        png(dir.resolve("My Skin.png"), 64, 64, GREEN, false);
        Path huge = dir.resolve("huge.png");
        try (RandomAccessFile file = new RandomAccessFile(huge.toFile(), "rw")) {
            // A sparse file of 40 MiB (40 << 20 = 41,943,040 bytes) for the size limit case; its
            // content is never read by the test.
            file.setLength(40L << 20);
        }
        Files.writeString(dir.resolve("notes.png"), "not a PNG");
        png(dir.resolve("wide.png"), 100, 50, GREEN, false);

        Files.writeString(choice, dir.resolve("My Skin.png") + "\n");
        client.ok("click 192 354", "click 192 258");
        // The space in "My Skin.png" is stored as an underscore.
        until(client, () -> Files.exists(skins.resolve("My_Skin.png")));
        String[][] cases = {{"notes.png", "Not a valid PNG file"}, {"wide.png", "Unsupported skin size"}, {"huge.png", "The file is too large"}};
        for (String[] c : cases) {
            Files.writeString(choice, dir.resolve(c[0]) + "\n");
            client.ok("click 192 354", "click 192 258");
            untilShown(client, 0, 40, SCREEN_ERROR, 3, c[1]);
        }
        // None of the three failing imports may leave a file, so only My_Skin.png remains.
        assertEquals(1, skins.toFile().list().length);
    }

    @Test
    void importFromUrlAndItsErrors() throws IOException {
        StandIn client = skinsScreen();
        client.ok("click 192 354", "click 192 288", "click 340 220");
        assertEquals(INPUT, client.ask("screen"));
        // Submitting before anything is typed already shows the URL error.
        untilShown(client, 470, 505, DIALOG_ERROR, 2, "Enter a valid http or https URL");
        String[][] cases = {{"ftp://127.0.0.1/Alice.png", "Enter a valid http or https URL"},
                {profiles.url("/skins/None.png"), "Could not import the skin"},
                {profiles.url("/skins/Junk.png"), "Not a valid PNG file"},
                {profiles.url("/skins/Odd.png"), "Unsupported skin size"}};
        for (String[] c : cases) {
            // Each case repeats the clicks that reach the URL field from the skins screen, then
            // types and submits. untilShown matches the error exactly, so a leftover message would
            // fail it.
            client.ok("click 200 220", "click 192 354", "click 192 288", "click 180 189", "type " + c[0], "key 40");
            untilShown(client, 470, 505, DIALOG_ERROR, 2, c[1]);
        }
        // This last import submits with key 88 instead of 40, and it must still import and return
        // to the skins screen.
        client.ok("click 200 220", "click 192 354", "click 192 288", "click 180 189", "type " + profiles.url("/skins/Alice.png"), "key 88");
        until(client, () -> client.ask("screen").equals(SKINS));
        assertTrue(Files.exists(skins.resolve("Alice.png")));
    }

    @Test
    void importByPlayerNameAndItsErrors() throws IOException {
        StandIn client = skinsInGame();
        // An empty name submitted gives "Player not found", and so does a name with characters
        // outside a player name.
        client.ok("click 192 354", "click 192 318", "key 40");
        untilShown(client, 470, 505, DIALOG_ERROR, 2, "Player not found");
        String[][] cases = {{"bad-name!", "Player not found"}, {"Zed", "Player not found"}, {"Nobody", "That player has no skin"}};
        for (String[] c : cases) {
            client.ok("click 200 220", "click 192 354", "click 192 318", "click 180 189", "type " + c[0], "key 40");
            untilShown(client, 470, 505, DIALOG_ERROR, 2, c[1]);
        }
        client.ok("click 200 220", "click 192 354", "click 192 318", "click 180 189", "type Sara", "key 40");
        until(client, () -> client.ask("screen").equals(SKINS));
        // The imported skin is listed second and selecting it must give the slim model that the
        // service reported for Sara.
        client.ok("click 150 169");
        assertEquals("SLIM", me(client)[4]);
        assertEquals(BLUE, face(client, 1));
    }

    @Test
    void folderButtonOpensTheSkinsFolder() throws IOException {
        Path opened = dir.resolve("opened");
        script("xdg-open", "echo \"$1\" > '" + opened + "'");
        StandIn client = skinsScreen();
        client.ok("click 350 354");
        until(client, () -> Files.exists(opened));
        assertEquals(skins.toAbsolutePath().toString(), Files.readString(opened).strip());
        script("xdg-open", "exit 1");
        client.ok("click 350 354");
        untilShown(client, 0, 40, SCREEN_ERROR, 3, "Could not open the skins folder");
    }

    @Test
    void favouriteRenameAndDelete() throws IOException {
        png(skins.resolve("Blue.png"), 64, 64, BLUE, true);
        png(skins.resolve("Green.png"), 64, 64, GREEN, false);
        StandIn client = skinsScreen();
        client.ok("click 298 217", "click 228 271");
        assertEquals(DELETE, client.ask("screen"));
        Files.delete(skins.resolve("Green.png"));
        // A folder with content in place of Green.png makes the delete fail, and the dialog must
        // stay open with its error.
        Files.writeString(Files.createDirectory(skins.resolve("Green.png")).resolve("keep"), "x");
        client.ok("click 339 225");
        untilShown(client, 472, 510, DIALOG_ERROR, 2, "Could not delete the skin");
        assertEquals(DELETE, client.ask("screen"));
        Files.delete(skins.resolve("Green.png/keep"));
        Files.delete(skins.resolve("Green.png"));
        png(skins.resolve("Green.png"), 64, 64, GREEN, false);
        // The trailing 3 is the mouse button: a click with button 3 on the confirm button must not
        // delete.
        client.ok("click 339 225 3");
        assertEquals(DELETE, client.ask("screen"), "a right click leaves the dialog");
        client.ok("click 339 225");
        assertEquals(SKINS, client.ask("screen"));
        assertFalse(Files.exists(skins.resolve("Green.png")));

        // Marks Blue as a favourite, which moves it to the top through the sort menu. The renaming
        // clicks then use four backspaces to clear the name field and type "Ocean", and a search
        // for "ocean" finds the blue skin.
        client.ok("click 298 169", "click 228 163", "click 282 77", "click 257 143");
        assertEquals(BLUE, face(client, 0));
        assertNotEquals(BLUE, face(client, 1));
        client.ok("click 282 77", "click 257 113", "click 283 169", "click 228 193");
        client.ok("key 42", "key 42", "key 42", "key 42", "type Ocean", "key 40");
        assertEquals(SKINS, client.ask("screen"));
        client.ok("click 115 77", "type ocean");
        assertEquals(BLUE, face(client, 0));
    }

    @Test
    void settingsAreSavedAtOnce() throws IOException {
        StandIn client = skinsScreen();
        client.ok("click 468 30");
        assertEquals(SETTINGS, client.ask("screen"));
        // Each toggle is checked in library.json right after the click, which proves it was
        // written without closing the screen.
        client.ok("click 350 193");
        assertFalse(library().get("showCape").getAsBoolean());
        client.ok("click 350 219");
        assertTrue(library().get("transparency").getAsBoolean());
        client.ok("click 350 167", "key 42");
        assertEquals(-1, library().get("openKey").getAsInt());
        // Mouse button 4 pressed away from every button becomes the binding while waiting; its
        // stored form is only checked to differ from -1.
        client.ok("click 350 167", "click 100 100 4");
        int mouse = library().get("openKey").getAsInt();
        assertNotEquals(-1, mouse);
        client.ok("click 350 167", "key 41");
        assertEquals(SETTINGS, client.ask("screen"));
        assertEquals(mouse, library().get("openKey").getAsInt(), "Escape leaves the key");
        client.ok("click 270 255");
        assertEquals(SKINS, client.ask("screen"));
    }

    @Test
    void restartKeepsSkinsChoicesAndSettings() throws IOException, InterruptedException {
        png(skins.resolve("Blue.png"), 64, 64, BLUE, true);
        png(skins.resolve("Green.png"), 64, 64, GREEN, false);
        StandIn first = skinsScreen();
        first.ok("click 150 217", "click 506 309", "click 298 217", "click 228 211");
        first.ok("click 468 30", "click 350 167", "key 13", "click 270 255");
        // The second client reuses the same game folder, so what it finds there is what the first
        // one saved.
        first.close();

        StandIn client = inGame();
        String[] me = me(client);
        assertEquals("SLIM", me[4]);
        client.ok("texture " + me[3] + " " + dir.resolve("worn.png"));
        assertEquals(GREEN, pixel(ImageIO.read(dir.resolve("worn.png").toFile()), 8, 8));
        client.ok("key 13");
        assertEquals(SKINS, client.ask("screen"));
        client.ok("click 282 77", "click 257 143");
        assertEquals(GREEN, face(client, 0));
    }

    // The player: a client on the title screen, with the account's skin from the account service.
    private StandIn client() throws IOException {
        // Each client gets the test's bin for PATH and its own game folder, and wears Alice's skin
        // from the account service.
        StandIn client = StandIn.client(bin, profiles, "Alice", game, "--skin", profiles.url("/skins/Alice.png"), "--size", "1080x800");
        clients.add(client);
        return client;
    }

    private StandIn skinsScreen() throws IOException {
        StandIn client = client();
        client.ok("click 419 242");
        assertEquals(SKINS, client.ask("screen"));
        return client;
    }

    private StandIn inGame() throws IOException {
        StandIn client = client();
        client.ok("connect 127.0.0.1:" + server.port());
        // Waits for the join notice so later commands run in the world.
        client.await("joined ");
        return client;
    }

    private StandIn skinsInGame() throws IOException {
        StandIn client = inGame();
        client.ok("key 41", "click 421 142");
        assertEquals(SKINS, client.ask("screen"));
        return client;
    }

    /** The local player's line of {@code players}, in words: player, name, id, body, model, cape. */
    private static String[] me(StandIn client) {
        // Fields are split on spaces: index 3 is the texture id and index 4 the model.
        return client.players().stream().filter(line -> line.startsWith("player Alice ")).findFirst().orElseThrow().split(" ");
    }

    private JsonObject library() throws IOException {
        // Read from disk on each call so assertions see what was saved, not the mod's memory.
        return JsonParser.parseString(Files.readString(game.resolve("skinshift/library.json"))).getAsJsonObject();
    }

    private Path shot() {
        return dir.resolve("shot.png");
    }

    /** The colour of the face in the list's visible row. */
    private int face(StandIn client, int row) throws IOException {
        // Visible rows are 96 pixels apart in the shot, with the first sampled at y 242.
        return pixel(client.shot(shot()), 114, 242 + 96 * row);
    }

    private static int pixel(BufferedImage image, int x, int y) {
        // Drops alpha so the value compares directly with the 24-bit colour constants.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    private void script(String name, String body) throws IOException {
        Path file = bin.resolve(name);
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        // Needs a POSIX file system to set the execute bits that the shell needs to run the
        // script.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    private static void until(StandIn client, BooleanSupplier done) {
        // Tries at most 100 times with a wait of 2 between checks, then fails with "in time".
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) client.ok("wait 2");
        assertTrue(done.getAsBoolean(), "in time");
    }

    /** Waits until the band of the screen shows exactly the text, in the colour, drawn at the pixel scale. */
    private void untilShown(StandIn client, int top, int bottom, int color, int scale, String text) throws IOException {
        // Renders the expected text off screen with the same font and scale. For "Player not
        // found" at scale 2 the image is 16 x 6 x 2 = 192 pixels wide and 20 high.
        NativeImage image = new NativeImage(text.length() * 6 * scale, 10 * scale, true);
        new GuiGraphicsExtractor(image, scale).text(new Font(), text, 0, 0, 0xFF000000 | color, false);
        Set<Long> expected = mask(image.getWidth(), image.getHeight(), (x, y) -> image.getPixel(x, y), color);
        image.close();
        Set<Long> shown = Set.of();
        // The first try takes no wait, and up to 49 waits follow. Equality is exact, so any other
        // pixel of that colour in the band prevents a match.
        for (int i = 0; i < 50 && !shown.equals(expected); i++) {
            if (i > 0) client.ok("wait 2");
            BufferedImage shot = client.shot(shot()).getSubimage(0, top, 1080, bottom - top);
            shown = mask(shot.getWidth(), shot.getHeight(), shot::getRGB, color);
        }
        assertTrue(shown.equals(expected), "the screen shows " + text);
    }

    private interface Pixels {
        int get(int x, int y);
    }

    /** The pixels of the colour, moved so that the first row and column with one are 0. */
    private static Set<Long> mask(int width, int height, Pixels pixels, int color) {
        List<long[]> found = new ArrayList<>();
        long minX = Long.MAX_VALUE;
        long minY = Long.MAX_VALUE;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels.get(x, y) & 0xFFFFFF) != color) continue;
                found.add(new long[] {x, y});
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
            }
        }
        Set<Long> mask = new HashSet<>();
        // The key packs the shifted y into the high 32 bits and the shifted x into the low ones.
        // For a pixel at (5, 3) with minX 2 and minY 1, the key is (2 << 32) | 3, which makes the
        // set independent of where the text was drawn.
        for (long[] p : found) mask.add((p[1] - minY) << 32 | (p[0] - minX));
        return mask;
    }

    private static void png(Path file, int width, int height, int rgb, boolean slim) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // s is the scale from a 64-wide skin. For the 100x50 file s is 1, and for 64x64 files the
        // slim gap covers columns 54 to 55 and rows 20 to 31.
        int s = width / 64;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only slim images get this transparent block. All other pixels are opaque in the
                // given colour.
                boolean unused = slim && x >= 54 * s && x < 56 * s && y >= 20 * s && y < 32 * s;
                image.setRGB(x, y, unused ? 0 : 0xFF000000 | rgb);
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }
}
