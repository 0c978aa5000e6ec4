// Stand-in for the mobile-log server (mobile-log-api.example) that JSONLogger posts its log files to.
// POST .../mobile-log keeps the JSON log file it is sent and answers {"stored": <files kept at that
// path>}; GET on the same path returns the kept files as a JSON array.
// Run: java stubs/MobileLogServer.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MobileLogServer {
    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("Mobile-log stand-in on " + new MobileLogServer(Integer.parseInt(args[0])).baseUrl());
    }

    public MobileLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as mobileLogServer. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The bodies posted to paths ending in /mobile-log, in the order they came. */
    public List<String> received() {
        List<String> all = new ArrayList<>();
        received.values().forEach(all::addAll);
        return all;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        List<String> kept = received.computeIfAbsent(path, k -> new ArrayList<>());
        String reply;
        int status = 200;
        if (!path.endsWith("/mobile-log")) {
            status = 404;
            reply = "{}";
        } else if (ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{") && body.contains("\"logs\"")) {
                synchronized (kept) {
                    kept.add(body);
                    reply = "{\"stored\":" + kept.size() + "}";
                }
            } else {
                status = 400;
                reply = "{\"error\":\"not a log file\"}";
            }
        } else {
            synchronized (kept) {
                reply = "[" + String.join(",", kept) + "]";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
