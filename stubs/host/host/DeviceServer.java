/*
 * Every request passes through handle, which reads the body and then runs serve while holding the
 * server's lock, so the in-memory maps, the injected failures and the request log change one
 * request at a time. serve first logs the request and answers any pending injected failure, then
 * strips a route prefix. It serves sign-in, config and log posts without a token, and requires an
 * issued bearer token for everything else.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the personal cloud storage device, its device service and its sign-in (OAuth)
 * server, plus the config service and the Sumo log endpoint the analytics post to: one local
 * HTTP server (and an HTTPS side with a self-signed certificate, for the URLs the code opens as
 * https) on 127.0.0.1, free ports. It keeps folders and file metadata in memory and the files'
 * bytes on disk under a root directory, and answers every look-up from what was stored. Tests
 * and the host example start it and hand its URLs to the app as settings.
 */
public final class DeviceServer implements HttpHandler, AutoCloseable {

    public static final String DIR = "application/x.wd.dir";
    /** Route prefixes: the device API is served at the base URL and under each of these. */
    private static final List<String> ROUTES = List.of("dns", "lan", "pf", "relay");

    /** What the device reports of itself; a test may change them. */
    public volatile String deviceId = "device-1", type = "monarch", apiVersion = "2.10.0-1788", firmware = "5.10.0-100";
    /** The sign-in server's accepted client and refresh token; change the token to revoke it. */
    public final String clientId = "app-client";
    public volatile String refreshToken = "refresh-1";

    private final Path root;
    private final boolean ownRoot;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final HandshakeCertificates clientTrust;
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<Failure> failures = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> logPosts = new ArrayList<>();
    private int lastId;

    /** A file or folder on the device; its bytes are the file root/id. */
    public final class Entry {
        public final String id;
        public String name, parentId, mimeType, cTime, mTime, custom, sha256;
        public boolean complete;

        Entry(String id, String name, String parentId, String mimeType) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.mimeType = mimeType;
        }

        public boolean isFolder() {
            return DIR.equals(mimeType);
        }

        public Path path() {
            return root.resolve(id);
        }

        public byte[] content() throws IOException {
            return isFolder() ? new byte[0] : Files.readAllBytes(path());
        }

        void apply(JsonObject meta) {
            cTime = str(meta, "cTime", cTime);
            mTime = str(meta, "mTime", mTime);
            custom = str(meta, "custom", custom);
        }

        JsonObject json() throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("parentID", parentId);
            o.addProperty("mimeType", mimeType);
            o.addProperty("size", isFolder() ? 0 : Files.size(path()));
            if (cTime != null) o.addProperty("cTime", cTime);
            if (mTime != null) o.addProperty("mTime", mTime);
            if (custom != null) o.addProperty("custom", custom);
            if (cTime != null && mimeType.startsWith("image/")) {
                // The device reads the photo's date from its metadata; the stand-in uses cTime.
                JsonObject image = new JsonObject();
                image.addProperty("date", cTime);
                o.add("image", image);
            }
            return o;
        }
    }

    /** A file group: a name, a preview file and member file ids. */
    public static final class Group {
        public String name, previewFileId;
        public final Set<String> files = new LinkedHashSet<>();
    }

    private static final class Failure {
        final String pathPart, key;
        final int status;
        int times;

        Failure(String pathPart, String key, int status, int times) {
            this.pathPart = pathPart;
            this.key = key;
            this.status = status;
            this.times = times;
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Starts on free ports with a fresh temporary root, deleted on close. */
    public static DeviceServer start() throws IOException {
        return new DeviceServer(Files.createTempDirectory("device"), true);
    }

    public static DeviceServer start(Path root) throws IOException {
        return new DeviceServer(Files.createDirectories(root), false);
    }

    private DeviceServer(Path root, boolean ownRoot) throws IOException {
        this.root = root;
        this.ownRoot = ownRoot;
        Entry top = new Entry("root", "", "", DIR);
        files.put(top.id, top);
        HeldCertificate cert = new HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        clientTrust = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext()));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "device-server");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this);
            server.setExecutor(pool);
            server.start();
        }
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        if (ownRoot) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
    }

    // --- The URLs the app takes as settings ---

    /** The device's base URL (http); also the device service, device network and analytics base. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The same server over https: the sign-in server's authUrl (its /delegation). */
    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** The auth0Domain setting: the code calls https://{domain}/oauth/token. */
    public String auth0Domain() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** The configServiceUrl setting; its answer names sumoUrl() as the analytics log URL. */
    public String configServiceUrl() {
        return url() + "/config";
    }

    public String sumoUrl() {
        return url() + "/sumo";
    }

    /** A route's device URL as the device network info reports it: dns, lan, pf or relay. */
    public String routeUrl(String route) {
        return (route.equals("lan") ? url() : httpsUrl()) + "/" + route;
    }

    /** Makes HttpsURLConnection in this JVM trust the server's certificate (the sign-in URLs are https). */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTrust.sslSocketFactory());
    }

    // --- What a test reads or sets ---

    /** A token the device accepts, as the sign-in endpoints issue them. */
    public synchronized String issueToken() {
        String token = "token-" + (++lastId);
        tokens.add(token);
        return token;
    }

    /** Every issued token expires: the device answers 401 until the app signs in again. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The next `times` requests whose path contains pathPart get `status`, body {"key":key}. */
    public synchronized void fail(String pathPart, int status, int times, String key) {
        failures.add(new Failure(pathPart, key, status, times));
    }

    public void fail(String pathPart, int status, int times) {
        fail(pathPart, status, times, "injected");
    }

    /** Requests received, as "METHOD path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Bodies posted to the Sumo log URL. */
    public synchronized List<String> logPosts() {
        return new ArrayList<>(logPosts);
    }

    /** The first stored file or folder with this name, or null. */
    public synchronized Entry file(String name) {
        return files.values().stream().filter(e -> e.name.equals(name)).findFirst().orElse(null);
    }

    public synchronized List<Entry> list(String parentId) {
        return files.values().stream().filter(e -> e.parentId.equals(parentId)).collect(Collectors.toList());
    }

    /** Stores a file (or, with null content, a folder) as if uploaded earlier. */
    public synchronized Entry add(String parentId, String name, byte[] content) throws IOException {
        Entry e = new Entry("f" + (++lastId), name, parentId, content == null ? DIR : mime(name));
        files.put(e.id, e);
        if (content != null) {
            Files.write(e.path(), content);
            e.sha256 = sha256(e.path());
            e.complete = true;
        }
        return e;
    }

    /** The file group with this id, created when missing (the app's JS side creates groups). */
    public synchronized Group fileGroup(String id) {
        return groups.computeIfAbsent(id, k -> new Group());
    }

    // --- HTTP ---

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (this) {
                reply = serve(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body);
            }
        } catch (RuntimeException e) {
            reply = error(400, "badRequest");
        }
        reply.headers.forEach(ex.getResponseHeaders()::set);
        boolean empty = reply.body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply serve(String method, URI uri, Headers headers, byte[] body) throws IOException {
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        for (Failure f : failures) {
            if (path.contains(f.pathPart) && f.times > 0) {
                f.times--;
                return error(f.status, f.key);
            }
        }
        for (String route : ROUTES) {
            if (path.startsWith("/" + route + "/")) path = path.substring(route.length() + 1);
        }
        Map<String, String> q = form(query);
        String[] m;

        // Sign-in server: refresh_token grant (form body) and the delegation flow (JSON body).
        if (method.equals("POST") && path.endsWith("/oauth/token")) {
            return token(form(new String(body, UTF_8)), "refresh_token", "access_token");
        }
        if (method.equals("POST") && path.endsWith("/delegation")) {
            Map<String, String> fields = new HashMap<>();
            JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject().entrySet()
                    .forEach(e -> fields.put(e.getKey(), e.getValue().getAsString()));
            return token(fields, "urn:ietf:params:oauth:grant-type:jwt-bearer", "id_token");
        }
        // Config service and the Sumo log sink take no token.
        if (method.equals("GET") && path.equals("/config")) {
            JsonObject urls = new JsonObject();
            urls.addProperty("analytics.client.mobile.url", sumoUrl());
            return json(200, wrap("data", wrap("componentMap", wrap("cloud.service.urls", urls))));
        }
        if (method.equals("POST") && path.equals("/sumo")) {
            logPosts.add(new String(body, UTF_8));
            return new Reply(200, new byte[0]);
        }

        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return error(401, "unauthorized");
        }

        // Device service: device info with its network routes.
        if (method.equals("GET") && (m = match("/device/v[12]/device/([^/]+)|/v1/device/([^/]+)/network", path)) != null) {
            if (!deviceId.equals(m[1] != null ? m[1] : m[2])) return error(404, "deviceNotFound");
            return json(200, wrap("data", deviceJson()));
        }
        if (method.equals("GET") && path.equals("/sdk/v1/device")) {
            return json(200, deviceJson());
        }

        // Files.
        if (method.equals("GET") && path.startsWith("/sdk/v2/filesSearch/")) {
            String parentId = q.getOrDefault("parentID", q.get("ids"));
            Entry parent = files.get(parentId);
            if (parent == null || !parent.isFolder()) return error(404, "parentNotFound");
            List<Entry> children = list(parentId);
            switch (path.substring(20)) {
                case "parentAndName":
                    for (Entry e : children) if (e.name.equals(q.get("name"))) return json(200, e.json());
                    return error(404, "fileNotFound");
                case "parentAndContentHash":
                    for (Entry e : children) {
                        if (e.complete && e.sha256.equals(q.get("contentHash"))) {
                            return "true".equals(q.get("checkOnly")) ? new Reply(204, new byte[0]) : json(200, e.json());
                        }
                    }
                    return error(404, "fileNotFound");
                case "parents":
                    int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
                    int to = Math.min(children.size(), from + Integer.parseInt(q.getOrDefault("limit", "1000")));
                    JsonArray page = new JsonArray();
                    for (Entry e : children.subList(from, to)) page.add(e.json());
                    JsonObject o = wrap("files", page);
                    if (to < children.size()) o.addProperty("pageToken", String.valueOf(to));
                    return json(200, o);
                default:
                    return error(404, "notFound");
            }
        }
        if (method.equals("POST") && (path.equals("/sdk/v2/files") || path.equals("/sdk/v2/files/resumable"))) {
            return create(q, headers, body, path.endsWith("resumable"));
        }
        if ((m = match("/sdk/v2/files/([^/]+)", path)) != null) {
            Entry e = files.get(m[1]);
            if (e == null) return error(404, "fileNotFound");
            if (method.equals("GET")) return json(200, e.json());
            if (method.equals("PATCH")) return update(e, JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject());
        }
        if (method.equals("PUT") && (m = match("/sdk/v2/files/([^/]+)/resumable/content", path)) != null) {
            return putContent(files.get(m[1]), q, body);
        }
        if ((method.equals("GET") || method.equals("HEAD")) && (m = match("/sdk/v3/files/([^/]+)/content", path)) != null) {
            Entry e = files.get(m[1]);
            if (e == null || e.isFolder()) return error(404, "fileNotFound");
            return new Reply(200, e.content()).header("Content-Type", e.mimeType)
                    .header("ETag", e.sha256 != null ? e.sha256 : e.id + "-" + Files.size(e.path()));
        }

        // File groups.
        if ((m = match("/sdk/v1/fileGroups/([^/]+)/files/([^/]+)", path)) != null) {
            Group g = groups.get(m[1]);
            if (g == null) return error(404, "fileGroupNotFound");
            if (method.equals("PUT")) {
                if (!files.containsKey(m[2])) return error(404, "fileNotFound");
                return g.files.add(m[2]) ? new Reply(204, new byte[0]) : error(409, "alreadyInGroup");
            }
            if (method.equals("DELETE")) {
                return g.files.remove(m[2]) ? new Reply(204, new byte[0]) : error(404, "fileNotFound");
            }
        }
        if (method.equals("PATCH") && (m = match("/sdk/v1/fileGroups/([^/]+)", path)) != null) {
            Group g = groups.get(m[1]);
            if (g == null) return error(404, "fileGroupNotFound");
            JsonObject meta = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            g.name = str(meta, "name", g.name);
            g.previewFileId = str(meta, "previewFileID", g.previewFileId);
            return new Reply(204, new byte[0]);
        }
        return error(404, "notFound");
    }

    private Reply token(Map<String, String> fields, String grant, String key) {
        if (!grant.equals(fields.get("grant_type")) || !clientId.equals(fields.get("client_id"))
                || !refreshToken.equals(fields.get("refresh_token"))) {
            return error(403, "invalid_grant");
        }
        JsonObject o = new JsonObject();
        o.addProperty(key, issueToken());
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        return json(200, o);
    }

    private JsonObject deviceJson() {
        JsonObject network = new JsonObject();
        network.addProperty("internalDNSName", routeUrl("dns").substring("https://".length()));
        network.addProperty("internalURL", routeUrl("lan"));
        network.addProperty("portForwardURL", routeUrl("pf"));
        network.addProperty("proxyURL", routeUrl("relay"));
        JsonObject wiri = new JsonObject();
        wiri.addProperty("wiri", firmware);
        JsonObject o = new JsonObject();
        o.addProperty("id", deviceId);
        o.addProperty("type", type);
        o.addProperty("cloudConnected", true);
        o.addProperty("apiVersion", apiVersion);
        o.add("firmware", wiri);
        o.add("network", network);
        return o;
    }

    /** POST /sdk/v2/files (metadata part, then the whole file) or /sdk/v2/files/resumable (metadata only). */
    private Reply create(Map<String, String> q, Headers headers, byte[] body, boolean resumable) throws IOException {
        String contentType = String.valueOf(headers.getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) return error(400, "badRequest");
        List<byte[]> parts = parts(body, contentType.substring(at + 9).split(";")[0].replace("\"", "").trim());
        if (parts.isEmpty()) return error(400, "badRequest");
        JsonObject meta = JsonParser.parseString(new String(parts.get(0), UTF_8)).getAsJsonObject();
        String name = str(meta, "name", "");
        String parentId = str(meta, "parentID", "");
        Entry parent = files.get(parentId);
        if (parent == null || !parent.isFolder()) return error(404, "parentNotFound");
        if (name.isEmpty() || name.contains("/")) return error(400, "invalidName");
        if (child(parentId, name) != null) {
            if (!"true".equals(q.get("resolveNameConflict"))) return error(409, "nameConflict");
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            String base = name;
            for (int n = 1; child(parentId, name) != null; n++) {
                name = base.substring(0, dot) + " (" + n + ")" + base.substring(dot);
            }
        }
        Entry e = new Entry("f" + (++lastId), name, parentId, str(meta, "mimeType", mime(name)));
        e.apply(meta);
        files.put(e.id, e);
        if (!e.isFolder()) {
            Files.write(e.path(), !resumable && parts.size() > 1 ? parts.get(1) : new byte[0]);
            if (!resumable) {
                e.sha256 = sha256(e.path());
                e.complete = true;
            }
        }
        return new Reply(201, new byte[0]).header("Location", "/sdk/v2/files/" + e.id);
    }

    /** PUT .../resumable/content?offset=N&done=B: writes the chunk at offset; done commits the file. */
    private Reply putContent(Entry e, Map<String, String> q, byte[] body) throws IOException {
        if (e == null || e.isFolder()) return error(404, "fileNotFound");
        long offset = Long.parseLong(q.getOrDefault("offset", "0"));
        if (offset > Files.size(e.path())) return error(400, "invalidOffset");
        try (FileChannel ch = FileChannel.open(e.path(), StandardOpenOption.WRITE)) {
            ch.truncate(offset);
            ch.position(offset);
            ch.write(ByteBuffer.wrap(body));
        }
        e.complete = false;
        if ("true".equals(q.get("done"))) {
            String sha = sha256(e.path());
            if ("true".equals(q.get("contentHashConflict"))) {
                for (Entry o : list(e.parentId)) {
                    if (o != e && o.complete && sha.equals(o.sha256)) {
                        files.remove(e.id);
                        Files.delete(e.path());
                        return error(409, "contentHashConflict");
                    }
                }
            }
            e.sha256 = sha;
            e.complete = true;
        }
        return new Reply(204, new byte[0]);
    }

    /** PATCH /sdk/v2/files/{id}: name, parentID, times and custom from the JSON body. */
    private Reply update(Entry e, JsonObject meta) {
        String name = str(meta, "name", e.name);
        String parentId = str(meta, "parentID", e.parentId);
        Entry parent = files.get(parentId);
        if (parent == null || !parent.isFolder()) return error(404, "parentNotFound");
        Entry other = child(parentId, name);
        if (other != null && other != e) return error(409, "nameConflict");
        e.name = name;
        e.parentId = parentId;
        e.apply(meta);
        return new Reply(204, new byte[0]);
    }

    private Entry child(String parentId, String name) {
        for (Entry e : files.values()) if (e.parentId.equals(parentId) && e.name.equals(name)) return e;
        return null;
    }

    /** The parts of a multipart body, each without its (optional) part headers. */
    static List<byte[]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(UTF_8);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(body, delimiter, start);
            if (next < 0 || (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) break;
            if (body[start] == '\r') start += 2;
            int end = next >= 2 && body[next - 2] == '\r' ? next - 2 : next;
            byte[] raw = Arrays.copyOfRange(body, start, Math.max(start, end));
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(UTF_8), 0);
            int skip = raw.length >= 2 && raw[0] == '\r' && raw[1] == '\n' ? 2 : headersEnd < 0 ? 0 : headersEnd + 4;
            parts.add(Arrays.copyOfRange(raw, skip, raw.length));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] sought, int from) {
        outer:
        for (int i = from; i <= data.length - sought.length; i++) {
            for (int j = 0; j < sought.length; j++) if (data[i + j] != sought[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i);
        return groups;
    }

    /** Decodes a query string or form body; '+' stays '+', as the app sends names with %20. */
    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1].replace("+", "%2B"), UTF_8));
        }
        return map;
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static String mime(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static String sha256(Path path) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(int status, JsonObject o) {
        return new Reply(status, o.toString().getBytes(UTF_8)).header("Content-Type", "application/json");
    }

    private static Reply error(int status, String key) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        return json(status, o);
    }
}
