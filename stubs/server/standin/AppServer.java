// Stands in for the app's own server: answers /settings from a JSON file and appends /report posts to a file.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class AppServer {
    private final HttpServer server;
    private final JsonObject config;
    private final File reportFile;

    private AppServer(int port, File configFile, File reportFile) throws IOException {
        this.config = JsonParser.parseString(Files.readString(configFile.toPath())).getAsJsonObject();
        this.reportFile = reportFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/settings", this::settings);
        server.createContext("/report", this::report);
    }

    /** Starts serving on port (0 picks a free one) with the per-package configs in configFile. */
    public static AppServer start(int port, File configFile, File reportFile) throws IOException {
        AppServer appServer = new AppServer(port, configFile, reportFile);
        appServer.server.start();
        return appServer;
    }

    /** Arguments: port, config file, report file. */
    public static void main(String[] args) throws IOException {
        AppServer appServer = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("AppServer listening on " + appServer.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void settings(HttpExchange exchange) throws IOException {
        String packageName = form(exchange).get("package_name");
        JsonElement entry = packageName == null ? null : config.get(packageName);
        if (entry == null) {
            reply(exchange, 404, "text/plain", "unknown package");
        } else {
            reply(exchange, 200, "application/json", entry.toString());
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String entry = form.get("package_name") + "\n" + form.get("report") + "\n\n";
        Files.writeString(reportFile.toPath(), entry,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(exchange, 200, "text/plain", "ok");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
