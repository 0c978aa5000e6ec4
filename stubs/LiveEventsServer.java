// Stand-in for the live-events server (api.live-events.example) that LiveEventsJobService calls.
// It serves one published app config and its images, given at start, and answers only the two
// requests the job makes: .../{publishId}/events?update=true and .../{publishId}/asset/{assetId}.
// Run: java stubs/LiveEventsServer.java <port> <config.json> <images dir>
// (the config's asset paths "images/x.png" are looked up as <images dir>/x.png)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveEventsServer {
    private final HttpServer server;
    private final String configText;
    private final String locale;
    private final Map<String, Object> config;
    private final File imagesDir;

    public static void main(String[] args) throws IOException {
        LiveEventsServer s = new LiveEventsServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Live-events stand-in on " + s.baseUrl() + " serving " + args[1]);
    }

    @SuppressWarnings("unchecked")
    public LiveEventsServer(int port, File configFile, File imagesDir) throws IOException {
        this.configText = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        this.config = (Map<String, Object>) new Json(configText).value();
        // norvelor.json is the app's "" locale, norvelor-fr.json its "fr" locale.
        String name = configFile.getName().replaceFirst("\\.json$", "");
        this.locale = name.contains("-") ? name.substring(name.indexOf('-') + 1) : "";
        this.imagesDir = imagesDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as liveEventsServer. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // /{stage}/{domain}/public/{id}/{publishId}/events  or  .../asset/{assetId}  or  /image/{path}
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        if (p.length >= 2 && p[0].equals("image")) {
            File f = new File(imagesDir, p[p.length - 1]);
            if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()), Files.probeContentType(f.toPath()));
            else send(ex, 404, new byte[0], null);
            return;
        }
        boolean ours = p.length >= 6 && p[0].equals(config.get("stage")) && p[1].equals(config.get("domain"))
                && p[2].equals("public") && p[3].equals(config.get("id"));
        if (ours && p.length == 6 && p[5].equals("events")) {
            StringBuilder assets = new StringBuilder();
            for (Map.Entry<String, String> a : imageUrls().entrySet()) {
                assets.append(assets.length() == 0 ? "" : ",").append(quote(a.getKey())).append(':').append(quote(a.getValue()));
            }
            String body = "{\"assets\":{" + assets + "},\"locales\":[" + quote(locale) + "],\"apps\":{"
                    + quote(locale) + ":" + configText + "}}";
            send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (ours && p.length == 7 && p[5].equals("asset") && imageUrls().containsKey(p[6])) {
            send(ex, 200, ("{\"presignedUrl\":" + quote(imageUrls().get(p[6])) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
        } else {
            send(ex, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    /** Asset id to download URL, for each asset of the config whose image file is held. */
    @SuppressWarnings("unchecked")
    private Map<String, String> imageUrls() {
        Map<String, String> urls = new LinkedHashMap<>();
        for (Object o : (List<Object>) config.getOrDefault("assets", new ArrayList<>())) {
            Map<String, Object> a = (Map<String, Object>) o;
            String path = String.valueOf(a.get("path"));
            if (new File(imagesDir, new File(path).getName()).isFile()) {
                urls.put(String.valueOf(a.get("id")), baseUrl() + "/image/" + path);
            }
        }
        return urls;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Just enough JSON reading for the config: objects, arrays, strings, numbers, literals. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (skip(); s.charAt(i) != '}'; skip()) {
                    String k = (String) value();
                    skip(); i++; // ':'
                    m.put(k, value());
                    skip(); if (s.charAt(i) == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (skip(); s.charAt(i) != ']'; skip()) {
                    l.add(value());
                    skip(); if (s.charAt(i) == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (d == 'n') d = '\n';
                        else if (d == 't') d = '\t';
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : Double.valueOf(t);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
