/*
 * Starts a server and two clients through StandIn, once for each loader, after writing a noise PNG
 * into Alice's skins folder. Alice's client is clicked through the skins screen and connected,
 * then Bob's player list is polled until Alice shows a skinshift texture. That texture is saved
 * and compared with the PNG.
 */
package com.melmevik.skinshift.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmevik.skinshift.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Skin sync on each loader: a server and two clients of it; Alice picks a skin of several chunks in the
 * skins screen and Bob's client shows it on her, pixel for pixel.
 */
class SkinSyncEndToEndTest {
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void skinOfSeveralChunksArrivesWholeOnTheOtherClient(String loader, @TempDir Path dir) throws Exception {
        byte[] png = SkinSyncRulesTest.png(256, 256, 9);
        // Seed 9 noise at 256x256 must take more than two chunks, so the transfer has inner chunks
        // as well as a first and a last one.
        assertTrue(SkinSyncProtocol.chunkCount(png.length) > 2);
        Files.write(Files.createDirectories(dir.resolve("alice/skinshift/skins")).resolve("noise.png"), png);
        String mod = System.getProperty("mod.dir", "mod/target/classes");
        try (StandIn server = new StandIn(null, List.of(), "server", "--loader", loader, "--mod", mod, "--port", "0");
             StandIn alice = client(loader, mod, "Alice", dir);
             StandIn bob = client(loader, mod, "Bob", dir)) {
            // Port 0 leaves the choice of port to the server. await's answer starts with the
            // 20-character prefix "server listening on ", which substring(20) cuts off to leave
            // the port.
            String address = "127.0.0.1:" + server.await("server listening on ").substring(20);
            // Skins button of the title screen, the row after the original, Escape back.
            alice.ok("click 355 202", "click 150 100", "key 41", "connect " + address, "wait 10");
            bob.ok("connect " + address);
            String alicePlayer = null;
            // At most 20 polls with wait 10 each. The loop stops at the first line for Alice that
            // names a skinshift texture.
            for (int i = 0; i < 20 && alicePlayer == null; i++) {
                bob.ok("wait 10");
                alicePlayer = bob.players().stream().filter(line -> line.startsWith("player Alice ") && line.contains(" skinshift:")).findFirst().orElse(null);
            }
            assertTrue(alicePlayer != null, "Bob never got Alice's skin");
            assertTrue(alicePlayer.endsWith(" WIDE none"), alicePlayer);
            Path shown = dir.resolve("shown.png");
            // The fourth space-separated field of Bob's line for Alice is what the texture command
            // writes out to shown.png.
            bob.ok("texture " + alicePlayer.split(" ")[3] + " " + shown);
            BufferedImage expected = ImageIO.read(new ByteArrayInputStream(png));
            BufferedImage actual = ImageIO.read(shown.toFile());
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 256; x++) {
                    assertEquals(expected.getRGB(x, y), actual.getRGB(x, y));
                }
            }
        }
    }

    private static StandIn client(String loader, String mod, String name, Path dir) throws Exception {
        // Each client's folder is dir plus its lower-cased name, so Alice's client uses the alice
        // folder filled above.
        StandIn client = new StandIn(null, List.of(), "client", "--loader", loader, "--mod", mod, "--name", name, "--dir", dir.resolve(name.toLowerCase()).toString());
        client.await("ready");
        return client;
    }
}
