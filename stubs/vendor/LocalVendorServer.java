// Stand-in for the vendor's web endpoints (wallpaper list, cross-promotion list), which cannot be
// reached: one small HTTP server on this machine's loopback address (the JDK's
// com.sun.net.httpserver) that answers each path with the file or text it is given, and 404
// otherwise. useAsVendor() points the app's base URL (system property "vendor.base.url", read by
// AdGiftsLoader and WallpaperLoader; default https://www.vendor.example) at it.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalVendorServer implements AutoCloseable {
    public static final String BASE_URL_PROPERTY = "vendor.base.url";
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalVendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Answers requests for path (e.g. "/ads/ad_gifts.php", any query) with body. */
    public LocalVendorServer serve(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public LocalVendorServer serve(String path, File file) throws IOException {
        bodies.put(path, Files.readAllBytes(file.toPath()));
        return this;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public LocalVendorServer useAsVendor() {
        System.setProperty(BASE_URL_PROPERTY, baseUrl());
        return this;
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = bodies.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        System.clearProperty(BASE_URL_PROPERTY);
        server.stop(0);
    }
}
