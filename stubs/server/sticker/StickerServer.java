/*
 * Stand-in for the sticker pack server that com.elvaren.android.sticker.api.StickerApi names (it
 * cannot be had): a small working HTTP server on 127.0.0.1 answering GET <base>/sticker/sticker_packs.json
 * with the pack list in the shape StickerManager parses ({"selected": n, "packs": [{"type":
 * "local"|"pack", "name", "count", "package"}]}), and any other file its owner put under a path
 * (e.g. a pack's images); anything else answers 404. The app's "stickerServer" setting takes base().
 */
package server.sticker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StickerServer {

    /** Path of the pack list (StickerApi.PACK_LIST). */
    public static final String PACK_LIST = "/sticker/sticker_packs.json";

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer http;

    /** Starts on 127.0.0.1 at a free port. */
    public synchronized StickerServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** http://127.0.0.1:port — what the "stickerServer" setting holds. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves the pack list (JSON text). */
    public synchronized StickerServer setPackList(String json) {
        files.put(PACK_LIST, json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Serves bytes under path (starting with "/"). */
    public synchronized StickerServer put(String path, byte[] bytes) {
        files.put(path, bytes);
        return this;
    }

    /** Paths asked for, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (this) {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                exchange.getRequestURI().getPath().endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
