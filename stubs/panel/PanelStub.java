/*
 * Stand-in for the IPTV panel, a server that can't be had here. It serves, on 127.0.0.1, the two
 * paths that the app reads: player_api.php (actions get_live_streams, get_vod_streams, get_series:
 * the files <action>.json) and xmltv.php (the file xmltv.xml), from a catalogue folder. Requests
 * with other credentials than the given ones are refused with 401. Used by the tests and the start.
 */
package panel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the query into a map, where a repeated key keeps its last value and a key without "="
 * maps to "". The credential check comes before the path, so bad credentials give 401 even on
 * unknown paths; any non-200 reply has no body.
 */
public class PanelStub {
    public static HttpServer start(int port, File catalogue, String username, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String path = exchange.getRequestURI().getPath(), action = query.getOrDefault("action", "");
            File file = null;
            if (path.equals("/player_api.php") && action.matches("get_(live_streams|vod_streams|series)")) {
                file = new File(catalogue, action + ".json");
            } else if (path.equals("/xmltv.php")) {
                file = new File(catalogue, "xmltv.xml");
            }
            int status = !username.equals(query.get("username")) || !password.equals(query.get("password")) ? 401 : file == null ? 404 : 200;
            byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
