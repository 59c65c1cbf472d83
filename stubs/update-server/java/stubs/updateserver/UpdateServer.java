/*
 * Stands in for the accessory firmware update cloud (the CDS "upgrade" service: check, resources
 * and state calls) and for the host the firmware packages are downloaded from.
 *
 * A plain HTTP server on 127.0.0.1 and a free port. Its answers are computed from a package folder
 * holding the packages and an index file ("index.txt", one package a line:
 * "<model> <version> <file>", '#' starts a comment) and from the request:
 *  - check: the newest package for the request's deviceInfo.model; offered with its real size
 *    when its version is newer than deviceInfo.softwareVersion, else {"proceed":false};
 *  - resources: the url of that package on this server;
 *  - check requests and state reports are kept in arrival order;
 *  - /pkg/<file>: the file with Content-Length; "Range: bytes=N-" gives 206 with Content-Range;
 *    a file that is not in the folder gives 404.
 * Two switches stand for the cloud's settings and faults: serviceControl (the offer's
 * serviceControlEnabled, on by default) and down (every call answered 503 Service Unavailable).
 * The app is pointed at it through its masterCloud setting ("127.0.0.1:port", see address()).
 */
package stubs.updateserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    /**
     * Group 2, the path segment after /s/, becomes the report's first word:
     * .../state/t/a/s/Result/x with status OK gives "Result OK"; a path it does not match gives
     * "?".
     */
    private static final Pattern STATE = Pattern.compile(".*/state/t/([^/]*)/s/([^/]*)/.*");

    private final File folder;
    private final List<String> checks = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> stateReports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> resourceReasons = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> packageRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    /**
     * volatile because the caller's thread sets the switches while the server's pool threads read
     * them.
     */
    public volatile boolean serviceControl = true;
    public volatile boolean down;

    public UpdateServer(File packageFolder) {
        folder = packageFolder;
    }

    public UpdateServer start() throws IOException {
        // Port 0 lets the system pick a free port, which address() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The masterCloud value that points the app here. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** "model softwareVersion triggeredBy" of each check request, in arrival order. */
    public List<String> checks() {
        return new ArrayList<String>(checks);
    }

    /** "State STATUS" of each state report, in arrival order. */
    public List<String> stateReports() {
        return new ArrayList<String>(stateReports);
    }

    /** The "reason" of each resources request, in arrival order. */
    public List<String> resourceReasons() {
        return new ArrayList<String>(resourceReasons);
    }

    /** "file status" of each package request, e.g. "fw.zip 206 from 1000", in arrival order. */
    public List<String> packageRequests() {
        return new ArrayList<String>(packageRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Checked before any path, so package downloads also get 503.
            if (down) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            if (path.startsWith("/pkg/")) {
                servePackage(exchange, new File(folder, path.substring("/pkg/".length())));
                return;
            }
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (path.contains("/check/")) {
                sendJson(exchange, check(body));
            } else if (path.contains("/resources/")) {
                resourceReasons.add(body.has("reason") ? body.get("reason").getAsString() : null);
                sendJson(exchange, resources(body));
            } else if (path.contains("/state/")) {
                Matcher m = STATE.matcher(path);
                stateReports.add((m.matches() ? m.group(2) : "?") + " " + body.get("status").getAsString());
                JsonObject reply = new JsonObject();
                reply.addProperty("proceed", true);
                reply.add("contentTimestamp", body.get("contentTimestamp"));
                sendJson(exchange, reply);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject check(JsonObject request) {
        JsonObject device = request.getAsJsonObject("deviceInfo");
        String current = device.get("softwareVersion").getAsString();
        checks.add(device.get("model").getAsString() + " " + current + " "
                + request.get("triggeredBy").getAsString());
        String[] pkg = newest(device.get("model").getAsString());
        JsonObject reply = new JsonObject();
        // compare decides the offer: index 2.0 against current 1.9 gives an offer, while 2.0
        // against 2.0 gives proceed false.
        if (pkg == null || compare(pkg[1], current) <= 0) {
            reply.addProperty("proceed", false);
            return reply;
        }
        File file = new File(folder, pkg[2]);
        reply.addProperty("proceed", true);
        reply.addProperty("trackingId", pkg[0] + "-" + pkg[1]);
        reply.addProperty("reportingTags", pkg[0]);
        reply.addProperty("contentTimestamp", file.lastModified());
        JsonObject content = new JsonObject();
        content.addProperty("version", pkg[1]);
        content.addProperty("minVersion", current);
        content.addProperty("size", file.length());
        content.addProperty("releaseNotes", "Firmware " + pkg[1] + " for " + pkg[0]);
        content.addProperty("forced", false);
        content.addProperty("wifiOnly", false);
        content.addProperty("serviceControlEnabled", serviceControl);
        content.addProperty("serviceTimeoutSeconds", 30);
        content.addProperty("continueOnServiceError", true);
        reply.add("content", content);
        return reply;
    }

    private JsonObject resources(JsonObject request) {
        String[] pkg = newest(request.getAsJsonObject("deviceInfo").get("model").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("proceed", pkg != null);
        if (pkg != null) {
            JsonObject resource = new JsonObject();
            resource.addProperty("url", "http://" + address() + "/pkg/" + pkg[2]);
            JsonArray tags = new JsonArray();
            tags.add("WIFI");
            tags.add("CELL");
            resource.add("tags", tags);
            resource.addProperty("urlTtlSeconds", 3600);
            JsonArray resources = new JsonArray();
            resources.add(resource);
            reply.add("contentResources", resources);
        }
        return reply;
    }

    /** {model, version, file} of the newest package for the model in the index, or null. */
    private String[] newest(String model) {
        String[] best = null;
        try {
            for (String line : Files.readAllLines(new File(folder, "index.txt").toPath())) {
                // A '#' and everything after it are dropped, and lines that are not exactly three
                // fields are skipped; of equal versions the earlier line wins, as compare must be
                // greater.
                String[] entry = line.replaceAll("#.*", "").trim().split("\\s+");
                if (entry.length == 3 && entry[0].equals(model)
                        && (best == null || compare(entry[1], best[1]) > 0)) {
                    best = entry;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return best;
    }

    /** Compares dotted numeric versions part by part ("1.10" > "1.9"; missing parts are 0). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private void servePackage(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            packageRequests.add(file.getName() + " 404");
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long size = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // Only the open-ended form bytes=N- is honoured; bytes=0-99 or several ranges get the
        // whole file with 200, where HTTP allows a partial answer. With size 5000, bytes=1000-
        // sends 206, bytes 1000-4999/5000 and 4000 bytes.
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (start >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (size - 1) + "/" + size);
            packageRequests.add(file.getName() + " 206 from " + start);
            exchange.sendResponseHeaders(206, size - start);
        } else {
            packageRequests.add(file.getName() + " 200");
            exchange.sendResponseHeaders(200, size);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
                OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
