package stubs;

import android.content.Context;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the usage-stats server (not app code): an HTTP server on the loopback address that
 * takes the app's form POST, decodes its fields, keeps them and prints them.
 */
public class StatsServer implements AutoCloseable {
    private final HttpServer server;
    /** The decoded form fields of every POST, in order of arrival. */
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/o4scales/reseveData.php";
    }

    /** Points the app's stats setting at this server. */
    public void pointAppAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_statsUrl", url()).commit();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        posts.add(fields);
        System.out.println("stats server received " + exchange.getRequestMethod() + " " + fields);
        byte[] answer = "OK\n".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
