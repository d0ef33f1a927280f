// Stand-in for the Mojang profile/session API used by SkinService. Serves on 127.0.0.1 the two
// lookups it makes, with every answer computed from the request (offline-mode ids, hashed skin URLs).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

public final class ProfileApiServer {

    private static final String NAME_PATH = "/users/profiles/minecraft/";
    private static final String PROFILE_PATH = "/session/minecraft/profile/";

    private final HttpServer server;

    private ProfileApiServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 picks any free port. */
    public static ProfileApiServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Name -> id, as {"id":"<32 hex>","name":"<name>"}; 404 for anything that is not a player name.
        server.createContext(NAME_PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(NAME_PATH.length());
            if (!name.matches("[A-Za-z0-9_]{3,16}")) {
                send(exchange, 404, "");
                return;
            }
            send(exchange, 200, "{\"id\":\"" + offlineId(name) + "\",\"name\":\"" + name + "\"}");
        });
        // Id -> profile whose properties[0] is the base64 textures JSON; the query (?unsigned=false) is ignored.
        server.createContext(PROFILE_PATH, exchange -> {
            String id = exchange.getRequestURI().getPath().substring(PROFILE_PATH.length()).toLowerCase();
            if (!id.matches("[0-9a-f]{32}")) {
                send(exchange, 404, "");
                return;
            }
            // The decoded JSON has only profileId and textures; the session server also sends
            // timestamp and profileName.
            String textures = "{\"profileId\":\"" + id + "\",\"textures\":{\"SKIN\":{\"url\":"
                    + "\"http://textures.minecraft.net/texture/" + sha256Hex(id) + "\"}}}";
            String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
            // The profile has no name field and its property has no signature, though the real
            // session server sends the name and, for unsigned=false, a signature.
            send(exchange, 200, "{\"id\":\"" + id + "\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + value + "\"}]}");
        });
        server.start();
        return new ProfileApiServer(server);
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    /** Offline-mode UUID without dashes, the form the real API prints. */
    static String offlineId(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return uuid.toString().replace("-", "");
    }

    private static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            bytes = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
