// Stand-in for the account web service (name lookup, session profiles with the textures property, skin files).
package standin.profiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

/**
 * {@code profiles --port N --dir FOLDER}: the players are the files of the folder, {@code Name.png} (classic skin),
 * {@code Name.slim.png} (slim skin) and {@code Name.noskin} (no skin). Ids are derived from the names.
 */
public final class ProfileService {
    /**
     * Serves name lookups, session profiles and skin files from one folder over plain HTTP on
     * loopback, where the real account service answers over HTTPS.
     */
    private final Path dir;

    private ProfileService(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        String port = null;
        String dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = args[i + 1];
                case "--dir" -> dir = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (port == null || dir == null || !new File(dir).isDirectory()) {
            System.err.println("usage: profiles --port N --dir FOLDER (an existing folder)");
            System.exit(2);
        }
        ProfileService service = new ProfileService(Path.of(dir));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                service.handle(exchange);
            }
        });
        server.start();
        System.out.println("profiles listening on " + server.getAddress().getPort());
    }

    /** A player file of the folder: its name as written, its skin file (or null) and whether the skin is slim. */
    private record Player(String name, String skinFile, boolean slim) {
        String id() {
            return UUID.nameUUIDFromBytes(("profiles:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }
    }

    private Player byName(String name) throws IOException {
        if (!name.matches("\\w{1,16}")) {
            return null;
        }
        for (String suffix : new String[] {".png", ".slim.png", ".noskin"}) {
            try (var files = Files.list(dir)) {
                Path file = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(name + suffix)).findFirst().orElse(null);
                if (file != null) {
                    String fileName = file.getFileName().toString();
                    String canonical = fileName.substring(0, name.length());
                    return new Player(canonical, suffix.equals(".noskin") ? null : fileName, suffix.equals(".slim.png"));
                }
            }
        }
        return null;
    }

    private Player byId(String id) throws IOException {
        try (var files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String fileName = file.getFileName().toString();
                String name = fileName.replaceFirst("(\\.slim\\.png|\\.png|\\.noskin)$", "");
                if (!name.equals(fileName)) {
                    Player player = byName(name);
                    if (player != null && player.id().equalsIgnoreCase(id.replace("-", ""))) {
                        return player;
                    }
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String last = parts.length > 0 ? parts[parts.length - 1] : "";
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (path.startsWith("/users/profiles/minecraft/") && parts.length == 5) {
            Player player = byName(last);
            if (player == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", player.id());
            json.addProperty("name", player.name());
            send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/session/minecraft/profile/") && parts.length == 5) {
            Player player = byId(last);
            if (player == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "application/json", profile(player, exchange).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/skins/") && parts.length == 3 && !last.startsWith(".") && last.endsWith(".png")
                && Files.isRegularFile(dir.resolve(last))) {
            send(exchange, 200, "image/png", Files.readAllBytes(dir.resolve(last)));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static JsonObject profile(Player player, HttpExchange exchange) {
        JsonObject textures = new JsonObject();
        if (player.skinFile() != null) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            JsonObject skin = new JsonObject();
            skin.addProperty("url", "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort())
                    + "/skins/" + player.skinFile());
            if (player.slim()) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("model", "slim");
                skin.add("metadata", metadata);
            }
            textures.add("SKIN", skin);
        }
        JsonObject value = new JsonObject();
        value.add("textures", textures);
        // No signature is ever added and any unsigned query parameter is ignored, unlike the real
        // session service, which signs this property when unsigned=false is asked for.
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        // The encoded value holds only textures, while the real service's value also holds a
        // timestamp, profileId and profileName.
        property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject json = new JsonObject();
        json.addProperty("id", player.id());
        json.addProperty("name", player.name());
        json.add("properties", properties);
        return json;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
