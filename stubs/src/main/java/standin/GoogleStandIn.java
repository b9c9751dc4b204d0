// Stand-in for Google's OAuth 2.0 device flow, Google Drive v3 and a Discord webhook, which can't be reached here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One loopback HTTP server that plays Google's OAuth endpoints, the Drive v3 API (metadata and
 * resumable uploads) and Discord's webhook endpoint, keeping all state in memory. Point both
 * {@code gdrivebackup.oauthBase} and {@code gdrivebackup.driveBase} at {@link #baseUrl()}.
 */
public final class GoogleStandIn {

    private static final String EMAIL = "standin@example.com";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String LETTERS = "BCDFGHJKLMNPQRSTVWXZ"; // no vowels: user codes never spell words
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    private static final long DEVICE_CODE_SECONDS = 600;
    private static final long ACCESS_TOKEN_SECONDS = 3600;
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)");
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:'([^']*)'\\s+in\\s+parents"
            + "|trashed\\s*=\\s*(true|false)"
            + "|appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'([^']*)'\\s+and\\s+value\\s*=\\s*'([^']*)'\\s*})\\s*");
    private static final Pattern AND = Pattern.compile("and\\s+");
    private static final Pattern WEBHOOK = Pattern.compile("/api/webhooks/(\\d+)/([\\w-]+)/?");

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final String clientId;
    private final String clientSecret;
    private final long quotaBytes;

    // All state below is guarded by `this`.
    private final Map<String, Device> devices = new HashMap<>();      // by device_code
    private final Map<String, Device> userCodes = new HashMap<>();    // by user_code
    private final Map<String, String> accessTokens = new HashMap<>(); // access token -> refresh token
    private final Map<String, Instant> accessExpiry = new HashMap<>();
    private final List<String> refreshTokens = new ArrayList<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> webhookMessages = new ArrayList<>();
    private Instant lastCreated = Instant.EPOCH;

    private static final class Device {
        String deviceCode, userCode;
        Instant expiresAt;
        boolean approved, used;
    }

    private static final class StoredFile {
        String id, name, mimeType, md5, createdTime;
        List<String> parents = new ArrayList<>();
        Map<String, String> appProperties = new LinkedHashMap<>();
        long size;
        boolean trashed;
    }

    private static final class Upload {
        JsonObject metadata;
        String mimeType;
        long declaredLength = -1;
        long held;
        MessageDigest digest;
        StoredFile result;
    }

    private record Request(String method, String path, Map<String, String> query,
                           Map<String, String> headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=UTF-8",
                    json.toString().getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
        }

        static Reply empty(int status) {
            return new Reply(status, null, new byte[0], new LinkedHashMap<>());
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private GoogleStandIn(HttpServer server, String clientId, String clientSecret, long quotaBytes) {
        this.server = server;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.quotaBytes = quotaBytes;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static GoogleStandIn start(int port, String clientId, String clientSecret, long quotaBytes)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GoogleStandIn standIn = new GoogleStandIn(server, clientId, clientSecret, quotaBytes);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<String> webhookMessages() {
        return List.copyOf(webhookMessages);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String id = args.length > 1 ? args[1] : "123-standin.apps.googleusercontent.com";
        String secret = args.length > 2 ? args[2] : "standin-secret";
        GoogleStandIn standIn = start(port, id, secret, 15L << 30);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        String url = standIn.baseUrl();
        System.out.println("Google/Discord stand-in listening on " + url);
        System.out.println("Start the server with: -Dgdrivebackup.oauthBase=" + url + " -Dgdrivebackup.driveBase=" + url);
        System.out.println("OAuth client: id " + id + ", secret " + secret + " (quota 15 GiB)");
        System.out.println("discord.webhookUrl: " + url + "/api/webhooks/123456789012345678/standin-token");
        new CountDownLatch(1).await();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.getFirst()));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    decodeForm(exchange.getRequestURI().getRawQuery()), headers,
                    exchange.getRequestBody().readAllBytes());
            Reply reply;
            try {
                reply = route(request);
            } catch (RuntimeException e) {
                System.out.println("[standin] " + request.method() + " " + request.path() + " failed: " + e);
                reply = driveError(400, "badRequest", "Bad Request: " + e.getMessage());
            }
            if (reply.contentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            }
            reply.headers().forEach(exchange.getResponseHeaders()::set);
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        }
    }

    private static Map<String, String> decodeForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private synchronized Reply route(Request r) {
        String m = r.method(), p = r.path();
        if (p.equals("/device/code") && m.equals("POST")) return deviceCode(decodeForm(r.text()));
        if (p.equals("/device") && m.equals("GET")) return approve(r.query().get("user_code"));
        if (p.equals("/token") && m.equals("POST")) return token(decodeForm(r.text()));
        if (p.equals("/revoke") && m.equals("POST")) return revoke(decodeForm(r.text()));
        if (p.startsWith("/api/webhooks")) return webhook(r);
        if (p.startsWith("/drive/v3/") || p.startsWith("/upload/drive/v3/")) {
            if (!authorized(r.headers().get("authorization"))) {
                System.out.println("[drive] " + m + " " + p + " -> 401 (no live access token)");
                return driveError(401, "authError", "Request had invalid authentication credentials.");
            }
            Reply reply = drive(r);
            if (!p.startsWith("/upload/")) System.out.println("[drive] " + m + " " + p + " -> " + reply.status());
            return reply;
        }
        return new Reply(404, "text/plain; charset=UTF-8", ("Not found: " + p).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    // ---- OAuth 2.0 device flow ----

    private Reply deviceCode(Map<String, String> form) {
        if (!clientId.equals(form.get("client_id"))) return invalidClient("/device/code");
        Device d = new Device();
        d.deviceCode = "AH-" + randomId(40);
        do {
            d.userCode = random(LETTERS, 4) + "-" + random(LETTERS, 4);
        } while (userCodes.containsKey(d.userCode));
        d.expiresAt = Instant.now().plusSeconds(DEVICE_CODE_SECONDS);
        devices.put(d.deviceCode, d);
        userCodes.put(d.userCode, d);
        System.out.println("[google] device code " + d.userCode + " issued (scope " + form.get("scope") + ")");
        JsonObject json = new JsonObject();
        json.addProperty("device_code", d.deviceCode);
        json.addProperty("user_code", d.userCode);
        json.addProperty("verification_url", base + "/device");
        json.addProperty("expires_in", DEVICE_CODE_SECONDS);
        json.addProperty("interval", 1);
        return Reply.json(200, json);
    }

    private Reply approve(String userCode) {
        if (userCode == null || userCode.isBlank()) {
            return html(200, "<p>Enter the code shown on your device:</p><form action=\"/device\">"
                    + "<input name=\"user_code\"> <button>Next</button></form>");
        }
        Device d = userCodes.get(userCode.strip().toUpperCase());
        if (d == null || d.used || Instant.now().isAfter(d.expiresAt)) {
            System.out.println("[google] unknown or expired code " + userCode + " entered");
            return html(404, "<p>That code is unknown or has expired. Check the code and try again.</p>");
        }
        // A valid code is approved as soon as this page is requested, for a fixed account, with no
        // sign-in or consent step, unlike Google, which has the user sign in and grant access
        // first.
        d.approved = true;
        System.out.println("[google] device code " + d.userCode + " approved for " + EMAIL);
        return html(200, "<p>Access granted to " + EMAIL + ". You can close this window.</p>");
    }

    private Reply token(Map<String, String> form) {
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            return invalidClient("/token");
        }
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals(DEVICE_GRANT)) {
            Device d = devices.get(form.get("device_code"));
            if (d == null || d.used) return oauthError(400, "invalid_grant", "Malformed auth code.");
            if (Instant.now().isAfter(d.expiresAt)) return oauthError(400, "expired_token", "The device code has expired.");
            // While waiting, only authorization_pending is returned; polling faster than the
            // interval never gives slow_down here, unlike Google's device flow.
            if (!d.approved) return oauthError(400, "authorization_pending", null);
            d.used = true;
            String refresh = "1//standin-" + randomId(32);
            refreshTokens.add(refresh);
            System.out.println("[google] tokens issued for device code " + d.userCode);
            JsonObject json = accessToken(refresh);
            json.addProperty("refresh_token", refresh);
            return Reply.json(200, json);
        }
        if (grant.equals("refresh_token")) {
            String refresh = form.get("refresh_token");
            if (!refreshTokens.contains(refresh)) {
                System.out.println("[google] refresh with an unknown or revoked token refused");
                return oauthError(400, "invalid_grant", "Token has been expired or revoked.");
            }
            System.out.println("[google] access token refreshed");
            return Reply.json(200, accessToken(refresh));
        }
        return oauthError(400, "unsupported_grant_type", "Invalid grant_type: " + grant);
    }

    private JsonObject accessToken(String refresh) {
        String access = "ya29.standin-" + randomId(40);
        accessTokens.put(access, refresh);
        accessExpiry.put(access, Instant.now().plusSeconds(ACCESS_TOKEN_SECONDS));
        JsonObject json = new JsonObject();
        json.addProperty("access_token", access);
        json.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        json.addProperty("scope", "https://www.googleapis.com/auth/drive.file");
        json.addProperty("token_type", "Bearer");
        return json;
    }

    private Reply revoke(Map<String, String> form) {
        String token = form.get("token");
        String refresh = refreshTokens.contains(token) ? token : accessTokens.get(token);
        if (refresh == null) {
            System.out.println("[google] revoke of an unknown token refused");
            return oauthError(400, "invalid_token", "Token expired or revoked");
        }
        refreshTokens.remove(refresh);
        accessTokens.values().removeIf(refresh::equals);
        accessExpiry.keySet().retainAll(accessTokens.keySet());
        System.out.println("[google] token revoked");
        return Reply.json(200, new JsonObject());
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Bearer ")) return false;
        Instant expiry = accessExpiry.get(header.substring(7).strip());
        return expiry != null && Instant.now().isBefore(expiry);
    }

    private Reply invalidClient(String where) {
        System.out.println("[google] " + where + ": wrong client id or secret");
        return oauthError(401, "invalid_client", "The OAuth client was not found.");
    }

    private static Reply oauthError(int status, String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        if (description != null) json.addProperty("error_description", description);
        return Reply.json(status, json);
    }

    private static Reply html(int status, String body) {
        String page = "<!doctype html><html><head><title>Google stand-in</title></head><body>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    // ---- Drive v3 ----

    private Reply drive(Request r) {
        String m = r.method(), p = r.path();
        // The user and storage quota come back whatever fields parameter is sent, unlike Drive v3,
        // which rejects an about request that names no fields.
        if (p.equals("/drive/v3/about") && m.equals("GET")) {
            JsonObject user = new JsonObject();
            user.addProperty("emailAddress", EMAIL);
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", Long.toString(quotaBytes));
            quota.addProperty("usage", Long.toString(usage()));
            JsonObject json = new JsonObject();
            json.add("user", user);
            json.add("storageQuota", quota);
            return Reply.json(200, json);
        }
        if (p.equals("/drive/v3/files") && m.equals("GET")) return list(r.query());
        if (p.equals("/drive/v3/files") && m.equals("POST")) {
            JsonObject meta = JsonParser.parseString(r.text()).getAsJsonObject();
            Reply bad = checkParents(meta);
            return bad != null ? bad : Reply.json(200, toJson(create(meta, 0, HexFormat.of().formatHex(md5().digest()))));
        }
        if (p.equals("/upload/drive/v3/files")) {
            if (m.equals("POST") && r.query().get("upload_id") == null) return startUpload(r);
            if (m.equals("PUT")) return putChunk(r);
        }
        if (p.startsWith("/drive/v3/files/")) {
            StoredFile f = files.get(p.substring("/drive/v3/files/".length()));
            if (f == null) return driveError(404, "notFound", "File not found: " + p.substring("/drive/v3/files/".length()) + ".");
            switch (m) {
                case "GET":
                    return Reply.json(200, toJson(f));
                case "DELETE":
                    // Only this entry is removed, so files inside a deleted folder stay listed,
                    // unlike Drive, which also deletes the descendants the user owns.
                    files.remove(f.id);
                    System.out.println("[drive] deleted " + f.name + " (" + f.id + ")");
                    return Reply.empty(204);
                case "PATCH":
                    JsonObject patch = JsonParser.parseString(r.text()).getAsJsonObject();
                    // Only trashed is applied; other fields in the patch, such as name or
                    // appProperties, are ignored, unlike Drive, which updates them.
                    if (patch.has("trashed")) f.trashed = patch.get("trashed").getAsBoolean();
                    System.out.println("[drive] updated " + f.name + (f.trashed ? " (trashed)" : ""));
                    return Reply.json(200, toJson(f));
                default:
                    break;
            }
        }
        return driveError(404, "notFound", "Not Found: " + m + " " + p);
    }

    private Reply list(Map<String, String> query) {
        // Three clause forms joined by "and" are understood: parent membership, trashed, and one
        // appProperties key and value pair. Drive's other operators, such as or, not and name
        // contains, get a 400 here.
        Predicate<StoredFile> filter = f -> true;
        String q = query.getOrDefault("q", "").strip();
        Matcher clause = CLAUSE.matcher(q);
        Matcher and = AND.matcher(q);
        int pos = 0;
        while (pos < q.length()) {
            if (!clause.region(pos, q.length()).lookingAt()) {
                return driveError(400, "badRequest", "Invalid Value: q at \"" + q.substring(pos) + "\"");
            }
            String parent = clause.group(1), trashed = clause.group(2), key = clause.group(3), value = clause.group(4);
            if (parent != null) filter = filter.and(f -> f.parents.contains(parent));
            else if (trashed != null) filter = filter.and(f -> f.trashed == Boolean.parseBoolean(trashed));
            else filter = filter.and(f -> value.equals(f.appProperties.get(key)));
            pos = clause.end();
            if (pos < q.length()) {
                if (!and.region(pos, q.length()).lookingAt()) {
                    return driveError(400, "badRequest", "Invalid Value: q at \"" + q.substring(pos) + "\"");
                }
                pos = and.end();
            }
        }
        Comparator<StoredFile> order = Comparator.comparing(f -> f.createdTime);
        // Any orderBy other than plain createdTime sorts newest first, whereas Drive honours other
        // sort keys. Each listed file also carries all its fields, because the fields parameter is
        // ignored, unlike Drive v3, which returns only a few fields unless asked.
        String orderBy = query.getOrDefault("orderBy", "createdTime desc").strip();
        List<StoredFile> matches = files.values().stream().filter(filter)
                .sorted(orderBy.equals("createdTime") ? order : order.reversed()).toList();
        int pageSize = Math.max(1, Math.min(1000, Integer.parseInt(query.getOrDefault("pageSize", "100"))));
        int from;
        try {
            from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        } catch (NumberFormatException e) {
            return driveError(400, "badRequest", "Invalid Value: pageToken");
        }
        JsonArray page = new JsonArray();
        matches.subList(Math.min(from, matches.size()), Math.min(from + pageSize, matches.size()))
                .forEach(f -> page.add(toJson(f)));
        JsonObject json = new JsonObject();
        if (from + pageSize < matches.size()) json.addProperty("nextPageToken", Integer.toString(from + pageSize));
        json.add("files", page);
        return Reply.json(200, json);
    }

    private Reply startUpload(Request r) {
        // Only resumable sessions are offered; Drive also accepts simple media and multipart
        // uploads.
        if (!"resumable".equals(r.query().get("uploadType"))) {
            return driveError(400, "badRequest", "Only uploadType=resumable is supported here");
        }
        Upload u = new Upload();
        u.metadata = r.body().length == 0 ? new JsonObject() : JsonParser.parseString(r.text()).getAsJsonObject();
        Reply bad = checkParents(u.metadata);
        if (bad != null) return bad;
        u.mimeType = r.headers().getOrDefault("x-upload-content-type", "application/octet-stream");
        String length = r.headers().get("x-upload-content-length");
        if (length != null) u.declaredLength = Long.parseLong(length.strip());
        if (u.declaredLength > 0 && usage() + u.declaredLength > quotaBytes) return quotaExceeded();
        u.digest = md5();
        String id = "ADPycd" + randomId(30);
        uploads.put(id, u);
        System.out.println("[drive] upload session for " + jsonString(u.metadata, "name") + " opened ("
                + (length == null ? "unknown" : length) + " bytes)");
        return Reply.empty(200).header("Location", base + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
    }

    private Reply putChunk(Request r) {
        Upload u = uploads.get(r.query().get("upload_id"));
        if (u == null) return driveError(404, "notFound", "Upload session not found");
        if (u.result != null) return Reply.json(200, toJson(u.result));
        String header = r.headers().get("content-range");
        int sent = r.body().length;
        if (header == null) { // no Content-Range: the body is the whole file
            header = sent == 0 ? "bytes */0" : "bytes 0-" + (sent - 1) + "/" + sent;
        }
        Matcher range = CONTENT_RANGE.matcher(header.strip());
        if (!range.matches()) return driveError(400, "badRequest", "Invalid Content-Range: " + header);
        long total = Long.parseLong(range.group(3));
        if (u.declaredLength >= 0 && total != u.declaredLength) {
            return driveError(400, "badRequest", "Content-Range total " + total + " differs from " + u.declaredLength);
        }
        if (range.group(1) == null) { // status query: "bytes */N"
            if (sent != 0) return driveError(400, "badRequest", "A status query carries no body");
            if (total == 0 && u.held == 0) return finish(u, 0);
            System.out.println("[drive] upload status asked: " + u.held + " of " + total + " bytes held");
            return incomplete(u);
        }
        long first = Long.parseLong(range.group(1)), last = Long.parseLong(range.group(2));
        // Chunks of any length are accepted, whereas Drive asks that each chunk but the last be a
        // multiple of 256 KiB.
        if (last < first || last >= total || sent != last - first + 1) {
            return driveError(400, "badRequest", "Content-Range " + header + " does not match the " + sent + " bytes sent");
        }
        if (first != u.held) {
            System.out.println("[drive] chunk at " + first + " refused, session holds " + u.held + " bytes");
            return incomplete(u);
        }
        if (usage() + u.held + sent > quotaBytes) return quotaExceeded();
        u.digest.update(r.body());
        u.held += sent;
        System.out.println("[drive] chunk " + first + "-" + last + "/" + total + " stored");
        return u.held == total ? finish(u, total) : incomplete(u);
    }

    private Reply incomplete(Upload u) {
        Reply reply = Reply.empty(308);
        return u.held == 0 ? reply : reply.header("Range", "bytes=0-" + (u.held - 1));
    }

    private Reply finish(Upload u, long size) {
        if (u.metadata.get("mimeType") == null) u.metadata.addProperty("mimeType", u.mimeType);
        u.result = create(u.metadata, size, HexFormat.of().formatHex(u.digest.digest()));
        return Reply.json(200, toJson(u.result));
    }

    private StoredFile create(JsonObject meta, long size, String md5) {
        StoredFile f = new StoredFile();
        f.id = "1" + randomId(32);
        f.name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
        f.mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
        if (meta.has("parents")) meta.getAsJsonArray("parents").forEach(e -> f.parents.add(e.getAsString()));
        else f.parents.add("root");
        if (meta.has("appProperties")) {
            meta.getAsJsonObject("appProperties").entrySet()
                    .forEach(e -> f.appProperties.put(e.getKey(), e.getValue().getAsString()));
        }
        if (!f.mimeType.equals(FOLDER_MIME)) {
            f.size = size;
            f.md5 = md5;
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastCreated = now.isAfter(lastCreated) ? now : lastCreated.plusMillis(1);
        f.createdTime = RFC3339.format(lastCreated);
        files.put(f.id, f);
        System.out.println("[drive] created " + (f.md5 == null ? "folder " : "file ") + f.name + " (" + f.id + ")"
                + (f.md5 == null ? "" : ", " + f.size + " bytes, md5 " + f.md5));
        return f;
    }

    private Reply checkParents(JsonObject meta) {
        if (meta.has("parents")) {
            for (JsonElement parent : meta.getAsJsonArray("parents")) {
                StoredFile f = files.get(parent.getAsString());
                if (!parent.getAsString().equals("root") && (f == null || !f.mimeType.equals(FOLDER_MIME))) {
                    return driveError(404, "notFound", "File not found: " + parent.getAsString() + ".");
                }
            }
        }
        return null;
    }

    private JsonObject toJson(StoredFile f) {
        JsonObject json = new JsonObject();
        json.addProperty("id", f.id);
        json.addProperty("name", f.name);
        json.addProperty("mimeType", f.mimeType);
        JsonArray parents = new JsonArray();
        f.parents.forEach(parents::add);
        json.add("parents", parents);
        if (f.md5 != null) {
            json.addProperty("size", Long.toString(f.size));
            json.addProperty("md5Checksum", f.md5);
        }
        json.addProperty("createdTime", f.createdTime);
        json.addProperty("webViewLink", base + (f.mimeType.equals(FOLDER_MIME) ? "/drive/folders/" : "/file/d/") + f.id
                + (f.mimeType.equals(FOLDER_MIME) ? "" : "/view"));
        JsonObject props = new JsonObject();
        f.appProperties.forEach(props::addProperty);
        json.add("appProperties", props);
        json.addProperty("trashed", f.trashed);
        return json;
    }

    private long usage() {
        return files.values().stream().mapToLong(f -> f.size).sum();
    }

    private Reply quotaExceeded() {
        System.out.println("[drive] storage quota of " + quotaBytes + " bytes exceeded");
        return driveError(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
    }

    private static Reply driveError(int code, String reason, String message) {
        JsonObject entry = new JsonObject();
        entry.addProperty("reason", reason);
        entry.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(entry);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return Reply.json(code, json);
    }

    // ---- Discord webhook ----

    private Reply webhook(Request r) {
        // Any numeric id and any token are accepted, unlike Discord, which rejects a webhook whose
        // id and token it doesn't know.
        if (!WEBHOOK.matcher(r.path()).matches()) return discordError(404, "Unknown Webhook", 10015);
        if (!r.method().equals("POST")) return discordError(405, "405: Method Not Allowed", 0);
        JsonObject json;
        try {
            json = JsonParser.parseString(r.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            return discordError(400, "The request body contains invalid JSON.", 50109);
        }
        String content = jsonString(json, "content");
        JsonElement embeds = json.get("embeds");
        boolean hasEmbeds = embeds != null && embeds.isJsonArray() && !embeds.getAsJsonArray().isEmpty();
        if ((content == null || content.isBlank()) && !hasEmbeds) {
            System.out.println("[discord] empty message refused: " + json);
            return discordError(400, "Cannot send an empty message", 50006);
        }
        // A wait query parameter is ignored and the reply is always 204, whereas Discord answers
        // with the created message and 200 when wait=true. The length of content is not checked
        // against Discord's limit either.
        webhookMessages.add(json.toString());
        System.out.println("[discord] " + json);
        return Reply.empty(204);
    }

    private static Reply discordError(int status, String message, int code) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json.addProperty("code", code);
        return Reply.json(status, json);
    }

    // ---- helpers ----

    private static String jsonString(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** Letters and digits; user codes use {@link #LETTERS} instead. */
    private String randomId(int length) {
        return random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", length);
    }

    private String random(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
