package com.elvaren.android.sticker.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where the sticker pack list is served from. serverUrl comes from the app's settings
 * ("stickerServer"); when it is empty the packs come from the app's own assets only.
 */
public class StickerApi {

    /** Base address of the sticker server, e.g. http://127.0.0.1:8080; empty for none. */
    public static String serverUrl = "";

    /** Path of the pack list under the server (and under the app's assets). */
    public static final String PACK_LIST = "sticker/sticker_packs.json";

    private StickerApi() {
    }

    public static boolean hasServer() {
        return serverUrl != null && !serverUrl.isEmpty();
    }

    /** Reads the pack list from the server (call off the main thread). */
    public static String fetchPackList() throws IOException {
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + PACK_LIST).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("sticker server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
