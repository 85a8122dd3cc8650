/*
 * A stand-in for the ad server, not the real service: it answers the SDK's calls (Flow) on this
 * machine from the campaigns in the folder beside it, one folder a campaign: bundle/ (the ad page),
 * store_url.txt, settings.json, and preroll.mp4 where the campaign has a video pre-roll.
 *
 * Alone: java stubs/adserver/AdServer.java [PORT [CAMPAIGNS_DIR]]  (from the project's root)
 * In-process: new AdServer(0, Paths.get("stubs/adserver/campaigns")).url() is the SDK's server_url.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdServer {
    private final HttpServer server;
    private final Path campaigns;
    private final AtomicInteger turn = new AtomicInteger();

    public AdServer(int port, Path campaigns) throws IOException {
        this.campaigns = campaigns;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/serve", this::serve);
        server.createContext("/bundle/", this::bundle);
        server.createContext("/video/", this::video);
        server.createContext("/track", this::track);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/adserver/campaigns");
        System.out.println("Ad server stand-in at " + new AdServer(port, dir).url());
    }

    // POST /serve: the next campaign in turn, or the forced one, as Flow reads it.
    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (form.getOrDefault("app_id", "").isEmpty()) {
            send(ex, 400, "text/plain", bytes("app_id is missing"));
            return;
        }
        List<String> names = campaignNames();
        String name = form.get("debug_force_campaign");
        if (name == null && !names.isEmpty())
            name = names.get(turn.getAndIncrement() % names.size());
        if (name == null || !names.contains(name)) {
            send(ex, 404, "text/plain", bytes("no campaign " + (name == null ? "" : name)));
            return;
        }
        Path dir = campaigns.resolve(name);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String cookie = form.getOrDefault("cookie", "");
        StringBuilder json = new StringBuilder("{");
        json.append("\"store_url\":").append(quote(read(dir.resolve("store_url.txt"))));
        json.append(",\"settings\":").append(quote(read(dir.resolve("settings.json"))));
        json.append(",\"cookie\":").append(quote(cookie.isEmpty() ? UUID.randomUUID().toString() : cookie));
        json.append(",\"tracking_url\":").append(quote(base + "/track?campaign=" + name + "&id={android_id}"));
        json.append(",\"bundle\":").append(quote(base + "/bundle/" + name + ".zip"));
        if (Files.exists(dir.resolve("preroll.mp4")))
            json.append(",\"video_url\":").append(quote(base + "/video/" + name + ".mp4"));
        send(ex, 200, "application/json", bytes(json.append("}").toString()));
    }

    // GET /bundle/NAME.zip: the campaign's bundle folder, zipped now, its files without folder entries.
    private void bundle(HttpExchange ex) throws IOException {
        String name = fileName(ex, "/bundle/", ".zip");
        if (name == null) {
            send(ex, 404, "text/plain", bytes("no bundle"));
            return;
        }
        Path root = campaigns.resolve(name).resolve("bundle");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped); Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String entry = root.relativize(p).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", zipped.toByteArray());
    }

    // GET /video/NAME.mp4: the campaign's pre-roll.
    private void video(HttpExchange ex) throws IOException {
        String name = fileName(ex, "/video/", ".mp4");
        Path file = name == null ? null : campaigns.resolve(name).resolve("preroll.mp4");
        if (file == null || !Files.exists(file))
            send(ex, 404, "text/plain", bytes("no video"));
        else
            send(ex, 200, "video/mp4", Files.readAllBytes(file));
    }

    // GET /track?...: a store visit, printed.
    private void track(HttpExchange ex) throws IOException {
        System.out.println("Ad server stand-in: track " + ex.getRequestURI());
        send(ex, 200, "text/plain", bytes("ok"));
    }

    private List<String> campaignNames() throws IOException {
        try (Stream<Path> list = Files.list(campaigns)) {
            return list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    // The campaign named by the path between prefix and suffix, or null when there is none.
    private String fileName(HttpExchange ex, String prefix, String suffix) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(suffix))
            return null;
        String name = path.substring(prefix.length(), path.length() - suffix.length());
        return campaignNames().contains(name) ? name : null;
    }

    private static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim() : "";
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
