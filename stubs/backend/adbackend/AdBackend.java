package adbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad backend (the real server can't be had here): a small HTTP server on
 * 127.0.0.1 port 80, where the hosts file of the runs sends ads-backend.example and
 * adsettings.example. It serves what lies in stubs/backend/files:
 * get_adv_settings answers adv_settings.xml, or with ?appGuid=G the app's own
 * adv_settings_G.xml; get_apps answers apps.xml; /banners/NAME the banner images.
 */
public final class AdBackend {

    private static final List<String> requests = new ArrayList<String>();

    private static HttpServer server;

    private AdBackend() {
    }

    /** Starts the server unless it runs already, here or in another process. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final File files = new File(System.getProperty("adbackend.files", "stubs/backend/files"));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", exchange -> serve(exchange, files));
        server.start();
    }

    private static void serve(HttpExchange exchange, File files) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        File file = null;
        String type = "text/xml; charset=UTF-8";
        if (path.equals("/get_adv_settings")) {
            String guid = query != null && query.startsWith("appGuid=") ? query.substring(8) : null;
            file = new File(files, guid == null ? "adv_settings.xml" : "adv_settings_" + guid + ".xml");
        } else if (path.equals("/get_apps")) {
            file = new File(files, "apps.xml");
        } else if (path.startsWith("/banners/") && !path.contains("..")) {
            file = new File(files, path.substring(1));
            type = "image/png";
        }
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The request URIs served so far, oldest first. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }
}
