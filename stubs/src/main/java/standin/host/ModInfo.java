// Stand-in for the loaders' mod discovery: reads fabric.mod.json or META-INF/neoforge.mods.toml from the mod jar or folder.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** The mod as the loader sees it; shared by the launcher and {@link Game} (loaded once, by the launcher's class loader). */
public final class ModInfo {
    private static ModInfo current;

    public final Path path;
    public final String loader;
    public final boolean client;
    public final String modId;
    public final List<String> mixinConfigs = new ArrayList<>();
    public final Map<String, List<String>> entrypoints = new TreeMap<>();

    /** A mod that cannot be loaded as its metadata says; the launcher prints the message and exits with 1. */
    public static final class LoadError extends RuntimeException {
        public LoadError(String message) {
            super(message);
        }
    }

    private ModInfo(Path path, String loader, boolean client) {
        this.path = path;
        this.loader = loader;
        this.client = client;
        if (!Files.exists(path)) {
            throw new LoadError("mod not found: " + path);
        }
        if (loader.equals("fabric")) {
            String json = text("fabric.mod.json");
            if (json == null) {
                throw new LoadError(path + " has no fabric.mod.json");
            }
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing id gives a null modId here, whereas Fabric Loader rejects a
            // fabric.mod.json without one.
            modId = root.has("id") ? root.get("id").getAsString() : null;
            if (root.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> classes = new ArrayList<>();
                    for (JsonElement value : e.getValue().getAsJsonArray()) {
                        // The object form of an entry point keeps only its value, so any adapter
                        // named with it is ignored here, unlike Fabric.
                        classes.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                    }
                    entrypoints.put(e.getKey(), classes);
                }
            }
            if (root.has("mixins")) {
                for (JsonElement value : root.getAsJsonArray("mixins")) {
                    String environment = value.isJsonObject() && value.getAsJsonObject().has("environment")
                            ? value.getAsJsonObject().get("environment").getAsString() : "*";
                    if (environment.equals("*") || environment.equals(client ? "client" : "server")) {
                        mixinConfigs.add(value.isJsonObject() ? value.getAsJsonObject().get("config").getAsString() : value.getAsString());
                    }
                }
            }
        } else if (loader.equals("neoforge")) {
            String toml = text("META-INF/neoforge.mods.toml");
            if (toml == null) {
                throw new LoadError(path + " has no META-INF/neoforge.mods.toml");
            }
            // Only the two tables the host needs: [[mods]] modId and [[mixins]] config.
            String table = "";
            String id = null;
            // Lines are read one by one with no TOML parser, so multi-line strings, inline tables
            // and dotted keys are not understood as NeoForge would read them.
            for (String line : toml.split("\\R")) {
                line = line.strip();
                if (line.startsWith("[")) {
                    table = line;
                } else if (line.contains("=") && !line.startsWith("#")) {
                    String key = line.substring(0, line.indexOf('=')).strip();
                    String value = line.substring(line.indexOf('=') + 1).strip();
                    if (value.startsWith("\"") && value.indexOf('"', 1) > 0) {
                        value = value.substring(1, value.indexOf('"', 1));
                    }
                    // Only the first modId under [[mods]] is kept, though a NeoForge mods.toml may
                    // declare several mods.
                    if (table.equals("[[mods]]") && key.equals("modId") && id == null) {
                        id = value;
                    } else if (table.equals("[[mixins]]") && key.equals("config")) {
                        mixinConfigs.add(value);
                    }
                }
            }
            if (id == null) {
                throw new LoadError("META-INF/neoforge.mods.toml of " + path + " names no modId");
            }
            modId = id;
        } else {
            throw new LoadError("unknown loader: " + loader + " (fabric or neoforge)");
        }
        for (String config : mixinConfigs) {
            if (read(config) == null) {
                throw new LoadError("mixin config " + config + " named by the mod's metadata is missing from " + path);
            }
        }
    }

    public static ModInfo read(Path path, String loader, boolean client) {
        current = new ModInfo(path, loader, client);
        return current;
    }

    public static ModInfo current() {
        return current;
    }

    public List<String> entrypoints(String kind) {
        return entrypoints.getOrDefault(kind, Collections.emptyList());
    }

    /** A file of the mod, or null when it has none. */
    public byte[] read(String name) {
        try {
            if (Files.isDirectory(path)) {
                Path file = path.resolve(name);
                return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            }
            try (JarFile jar = new JarFile(path.toFile())) {
                JarEntry entry = jar.getJarEntry(name);
                return entry == null ? null : jar.getInputStream(entry).readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The names of every .class file of the mod, as resource paths. */
    public List<String> classFiles() {
        try {
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    return files.filter(p -> p.toString().endsWith(".class"))
                            .map(p -> path.relativize(p).toString().replace('\\', '/')).toList();
                }
            }
            try (JarFile jar = new JarFile(path.toFile())) {
                return jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).toList();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String text(String name) {
        byte[] bytes = read(name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
