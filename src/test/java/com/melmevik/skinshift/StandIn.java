package com.melmevik.skinshift;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * One stand-in program (client, server or account service) run as a process: typed commands go to
 * its input, answer lines come from its output. Closing it kills the process.
 */
public final class StandIn implements AutoCloseable {
    private static final String END = new String("end of output");
    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private int port;

    /** Starts standin.jar with the JVM options and arguments; bin (or null) goes first on the PATH. */
    public StandIn(Path bin, List<String> jvmOptions, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(Path.of(System.getProperty("standin.dir", "stubs/target"), "standin.jar").toString());
        command.add("standin.host.Launcher");
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        if (bin != null) builder.environment().merge("PATH", bin.toString(), (path, dir) -> dir + File.pathSeparator + path);
        process = builder.start();
        // A test that fails before close() must not leave the program holding the test run's output.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) output.add(line);
            } catch (IOException ignored) {
                // The process was killed.
            }
            output.add(END);
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The account service on a free port, players from the folder. */
    public static StandIn profiles(Path dir) throws IOException {
        StandIn service = new StandIn(null, List.of(), "profiles", "--port", "0", "--dir", dir.toString());
        service.port = port(service.await("profiles listening on "));
        return service;
    }

    /** A dedicated server with the mod (Fabric) on a free port. */
    public static StandIn server() throws IOException {
        StandIn server = new StandIn(null, List.of(), "server", "--loader", "fabric", "--mod", mod(), "--port", "0");
        server.port = port(server.await("server listening on "));
        return server;
    }

    /** A client with the mod (Fabric) on the title screen; the account service, if any, is the one the mod asks. */
    public static StandIn client(Path bin, StandIn profiles, String name, Path gameDir, String... more) throws IOException {
        List<String> args = new ArrayList<>(List.of("client", "--loader", "fabric", "--mod", mod(), "--name", name, "--dir", gameDir.toString()));
        args.addAll(List.of(more));
        StandIn client = new StandIn(bin, profiles == null ? List.of() : List.of("-Dskinshift.accountService=" + profiles.url("")),
                args.toArray(String[]::new));
        client.await("ready");
        return client;
    }

    private static int port(String listening) {
        return Integer.parseInt(listening.substring(listening.lastIndexOf(' ') + 1));
    }

    private static String mod() {
        return System.getProperty("mod.dir", "mod/target/classes");
    }

    public int port() {
        return port;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public void send(String command) {
        try {
            input.write(command + "\n");
            input.flush();
        } catch (IOException ex) {
            throw new AssertionError("cannot send " + command, ex);
        }
    }

    /** The next line of output, within 30 seconds. */
    public String next() {
        try {
            String line = output.poll(30, TimeUnit.SECONDS);
            if (line == null || line == END) throw new AssertionError(line == null ? "no answer in time" : "the program ended");
            return line;
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Reads lines up to the first that starts with the prefix, and returns it. */
    public String await(String prefix) {
        for (String line; ; ) if ((line = next()).startsWith(prefix)) return line;
    }

    /** Sends the command and returns its answer, passing over the connection's own notices. */
    public String ask(String command) {
        send(command);
        for (String line; ; ) {
            line = next();
            if (!line.startsWith("joined ") && !line.startsWith("disconnected: ")) return line;
        }
    }

    /** Sends each command and fails unless it answers ok. */
    public void ok(String... commands) {
        for (String command : commands) {
            String answer = ask(command);
            if (!answer.equals("ok")) throw new AssertionError(command + " answered " + answer);
        }
    }

    /** The lines of {@code players} (before its ok). */
    public List<String> players() {
        List<String> players = new ArrayList<>();
        for (String line = ask("players"); !line.equals("ok"); line = next()) players.add(line);
        return players;
    }

    /** The screen as drawn now. */
    public BufferedImage shot(Path file) throws IOException {
        ok("shot " + file.toAbsolutePath());
        return ImageIO.read(file.toFile());
    }

    /** Ends the input (the client quits at its end), then kills what is still running. */
    @Override
    public void close() throws InterruptedException {
        try {
            input.close();
        } catch (IOException ignored) {
            // Already gone.
        }
        process.waitFor(5, TimeUnit.SECONDS);
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
