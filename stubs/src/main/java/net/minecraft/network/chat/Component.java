// Stand-in for the game's Component: literal or translated text, translations from every assets/*/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Unlike the game's Component, an interface with styles and sibling parts, this is a final class
 * that holds only plain text, or a key and its arguments.
 */
public final class Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static Map<String, String> translations;

    private final String key;
    private final String text;
    private final Object[] args;

    private Component(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(null, text, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, null, args.clone());
    }

    /**
     * The text as shown: a translation with its %s / %1$s arguments filled in; a missing key shows
     * as the key itself.
     */
    public String getString() {
        if (key == null) return text;
        String pattern = translations().get(key);
        if (pattern == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARGUMENT.matcher(pattern);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            out.append(pattern, end, matcher.start());
            end = matcher.end();
            if (matcher.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            // Any letter after % fills in an argument here, so %d takes the next argument the way
            // %s does; the game supports only the s conversion and rejects other ones.
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                out.append(matcher.group());
            }
        }
        return out.append(pattern.substring(end)).toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> translations() {
        if (translations == null) translations = loadTranslations();
        return translations;
    }

    /**
     * Finds the namespaces that have an en_us.json in any folder or jar of the class path, then
     * reads every copy of each through the class loader.
     */
    private static Map<String, String> loadTranslations() {
        ClassLoader loader = Component.class.getClassLoader();
        Set<String> namespaces = new TreeSet<>();
        namespaces.add("minecraft");
        try {
            for (String probe : new String[] {"assets/", "META-INF/MANIFEST.MF"}) {
                for (URL url : Collections.list(loader.getResources(probe))) {
                    findNamespaces(url, probe, namespaces);
                }
            }
        } catch (IOException ex) {
            System.err.println("Failed to list the class path: " + ex.getMessage());
        }
        Map<String, String> result = new HashMap<>();
        for (String namespace : namespaces) {
            try {
                for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (InputStream in = url.openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            result.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                System.err.println("Failed to read the " + namespace + " translations: " + ex.getMessage());
            }
        }
        return result;
    }

    private static void findNamespaces(URL url, String probe, Set<String> namespaces) throws IOException {
        if (url.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().forEach(entry -> {
                    Matcher matcher = LANG_ENTRY.matcher(entry.getName());
                    if (matcher.matches()) namespaces.add(matcher.group(1));
                });
            }
        } else if (url.getProtocol().equals("file")) {
            File root;
            try {
                root = new File(url.toURI());
            } catch (URISyntaxException ex) {
                return;
            }
            // For the manifest probe, climb from META-INF/MANIFEST.MF to the folder's assets.
            File assets = probe.equals("assets/") ? root : new File(root.getParentFile().getParentFile(), "assets");
            File[] children = assets.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (new File(child, "lang/en_us.json").isFile()) namespaces.add(child.getName());
            }
        }
    }
}
