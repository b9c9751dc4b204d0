/*
 * Runs DriveClient, DriveUploader and DriveException against a loopback HttpServer: Drive requests
 * get the next scripted Reply, and /token requests get a numbered token or tokenReply. Each
 * request is logged to seen and bearers, and the tests assert the exact request order, retry
 * counts, backoff time and chunk ranges. start builds a fresh server, token file and GoogleAuth
 * for each test, and client(n) adds a DriveClient with n retries.
 */
package dev.jan.gdrivebackup.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.jan.gdrivebackup.TestServer;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.JsonStore;
import dev.jan.gdrivebackup.io.WriteGuard;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Drive client's retry, token and resumable-upload rules, against a fake that answers as scripted. */
class DriveClientTest {

    /** Status 0 closes the connection without an answer. */
    private record Reply(int status, String body, String... headers) {}

    private static final Reply ABOUT = new Reply(200, about(100, 0));

    static {
        // GoogleAuth and DriveClient read the stand-in's address from system properties when first
        // loaded; TestServer sets them, so it goes first or later server tests reach for real Google.
        TestServer.GOOGLE.baseUrl();
    }

    @TempDir
    Path tmp;

    /**
     * Taken in order on the server thread, one per non-token request, so queue exactly what the
     * client will send, as remove() throws once the queue is empty.
     */
    private final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
    /** "METHOD path [Content-Range] [PUT body]" per request, and each request's Authorization header. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<String> bearers = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server thread; null lets the handler issue
     * numbered tokens.
     */
    private volatile Reply tokenReply;
    private HttpServer fake;
    private GoogleAuth auth;

    @BeforeEach
    void start() throws IOException {
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            // Closing on every path lets a status-0 reply return early and still end the exchange.
            try (ex) {
                String path = ex.getRequestURI().getPath();
                String range = ex.getRequestHeaders().getFirst("Content-Range");
                // Read fully so that a PUT's chunk lands in the log, e.g. "PUT /s2 bytes 4-7/10
                // 4567".
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                seen.add(ex.getRequestMethod() + " " + path + (range == null ? "" : " " + range)
                        + (ex.getRequestMethod().equals("PUT") && !body.isEmpty() ? " " + body : ""));
                bearers.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
                // seen already holds this request, so the first refresh counts one POST /token and
                // issues t1, and the second issues t2.
                Reply r = !path.equals("/token") ? replies.remove() : tokenReply != null ? tokenReply
                        : new Reply(200, "{\"access_token\":\"t" + seen.stream().filter(s -> s.equals("POST /token")).count() + "\",\"expires_in\":3600}");
                if (r.status() == 0) {
                    return;
                }
                for (int i = 0; i < r.headers().length; i += 2) {
                    ex.getResponseHeaders().set(r.headers()[i], r.headers()[i + 1]);
                }
                byte[] out = r.body().getBytes(StandardCharsets.UTF_8);
                // For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown
                // length.
                ex.sendResponseHeaders(r.status(), out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
            }
        });
        fake.start();
        // Only a refresh token is stored, so a test's first Drive call is preceded by a POST
        // /token.
        Files.writeString(tmp.resolve("token.json"), "{\"refreshToken\":\"r\"}");
        auth = new GoogleAuth(HttpClient.newHttpClient(), new JsonStore(new WriteGuard(List.of())), tmp.resolve("token.json"), base());
        auth.configure("id", "secret");
    }

    @AfterEach
    void stop() {
        fake.stop(0);
    }

    @Test
    void callsRetryServerAndNetworkErrorsWithBackoffUpToMaxRetriesButNotClientErrors() throws Exception {
        DriveClient client = client(2);
        // With two retries the waits double from 20 ms, so the call takes at least 20 + 40 = 60
        // ms.
        client.backoffBaseMillis = 20;
        // 503 and 429 are both retried, so the third attempt, 1 + maxRetries, gets the answer.
        replies.addAll(List.of(error(503, "backendError"), error(429, "rateLimitExceeded"), ABOUT));
        long started = System.nanoTime();
        assertEquals("me@example.com", client.about().email());
        assertTrue(System.nanoTime() - started >= 60_000_000L, "waits 20 ms, then 40 ms");
        assertEquals(3, drive().size());

        seen.clear();
        client.backoffBaseMillis = 1;
        // Three dropped connections use up all three attempts.
        replies.addAll(List.of(new Reply(0, ""), new Reply(0, ""), new Reply(0, "")));
        DriveException network = assertThrows(DriveException.class, () -> client.createFolder("f", null));
        assertTrue(network.getMessage().startsWith("Network error"), network.getMessage());
        assertEquals(3, drive().size());

        seen.clear();
        // 404 is not retried; a second DELETE would have met an empty reply queue.
        replies.add(error(404, "notFound"));
        assertEquals(404, assertThrows(DriveException.class, () -> client.delete("x", true)).status());
        assertEquals(List.of("DELETE /drive/v3/files/x"), drive());
    }

    @Test
    void a401RefreshesTheAccessTokenOnceAndARevokedGrantAsksForAuthAgain() throws Exception {
        // No retries, so the second about request can only come from the refresh after a 401.
        DriveClient client = client(0);
        replies.addAll(List.of(error(401, "authError"), ABOUT));
        client.about();
        assertEquals(List.of("POST /token", "GET /drive/v3/about", "POST /token", "GET /drive/v3/about"), seen);
        assertEquals("Bearer t2", bearers.getLast());

        // The refreshed call fails too, and since the refresh happens once, the 401 surfaces and
        // t3 is the third token issued.
        replies.addAll(List.of(error(401, "authError"), error(401, "authError")));
        assertEquals(401, assertThrows(DriveException.class, client::about).status());
        assertEquals(3, seen.stream().filter(s -> s.equals("POST /token")).count());

        // The token endpoint now refuses the grant, which must end as AuthRequiredException, not
        // as DriveException.
        tokenReply = new Reply(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
        // One reply is enough, because the failed refresh ends the call before a second about
        // request.
        replies.add(error(401, "authError"));
        assertTrue(assertThrows(AuthRequiredException.class, client::about).getMessage().contains("run /gdrive auth"));
    }

    @Test
    void uploadChecksQuotaRestartsExpiredSessionsResumesDroppedChunksAndDeletesCorruptCopies() throws Exception {
        Path file = Files.writeString(tmp.resolve("b.tar.zst"), "0123456789");
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
        DriveClient client = client(1);
        // Limit 100 minus usage 95 leaves 5 bytes for a 10-byte file, so only the about request
        // goes out.
        replies.add(new Reply(200, about(100, 95)));
        DriveException quota = assertThrows(DriveException.class, () -> new DriveUploader(client, null)
                .upload(new BackupConfig.Drive(), "srv", file, "full", n -> { }, () -> false));
        assertTrue(quota.getMessage().startsWith("Not enough Google Drive space"), quota.getMessage());
        assertEquals(List.of("GET /drive/v3/about"), drive());

        seen.clear();
        replies.addAll(List.of(session("/s1"), new Reply(410, ""), session("/s2"), new Reply(308, "", "Range", "bytes=0-3"),
                error(503, "backendError"), new Reply(308, "", "Range", "bytes=0-5"), new Reply(200, uploaded(md5))));
        long[] progress = {0};
        assertEquals("f", client.upload(file, "dir", "application/zstd", Map.of(), 4, n -> progress[0] += n, () -> false).id());
        assertEquals(List.of("POST /upload/drive/v3/files", "PUT /s1 bytes 0-3/10 0123", "POST /upload/drive/v3/files",
                "PUT /s2 bytes 0-3/10 0123", "PUT /s2 bytes 4-7/10 4567", "PUT /s2 bytes */10", "PUT /s2 bytes 6-9/10 6789"), drive());
        // 16 bytes went out in PUT bodies, yet progress sums to the file's 10, so rejected and
        // resent bytes are not counted again.
        assertEquals(10, progress[0]);

        seen.clear();
        // Chunk size 16 exceeds the 10-byte file, so one PUT sends all of it; the reply's checksum
        // cannot match, and the 204 answers the DELETE of the bad copy.
        replies.addAll(List.of(session("/s3"), new Reply(200, uploaded("0".repeat(32))), new Reply(204, "")));
        DriveException corrupt = assertThrows(DriveException.class,
                () -> client.upload(file, "dir", "application/zstd", Map.of(), 16, n -> { }, () -> false));
        assertTrue(corrupt.getMessage().contains("MD5 mismatch") && !corrupt.isRetryable(), corrupt.getMessage());
        assertEquals(List.of("POST /upload/drive/v3/files", "PUT /s3 bytes 0-9/10 0123456789", "DELETE /drive/v3/files/f"), drive());
    }

    @Test
    void errorsAreReadFromBothGoogleShapesAndOnlyRateLimitsAndServerErrorsAreRetryable() {
        // In Drive's shape the reason comes from error.errors[0] and the text from error.message,
        // and a 403 with rateLimitExceeded still counts as retryable.
        DriveException drive = DriveException.fromResponse("Listing", 403,
                "{\"error\":{\"code\":403,\"message\":\"Rate Limit Exceeded\",\"errors\":[{\"reason\":\"rateLimitExceeded\"}]}}");
        assertEquals("Listing failed (HTTP 403): rateLimitExceeded - Rate Limit Exceeded", drive.getMessage());
        assertTrue(drive.isRetryable());
        DriveException oauth = DriveException.fromResponse("Authorization", 401,
                "{\"error\":\"invalid_client\",\"error_description\":\"The OAuth client was not found.\"}");
        assertEquals("Authorization failed (HTTP 401): invalid_client - The OAuth client was not found.", oauth.getMessage());
        assertFalse(oauth.isRetryable());
        assertEquals("Uploading failed (HTTP 502): Bad Gateway", DriveException.fromResponse("Uploading", 502, "Bad Gateway").getMessage());
        for (int status : new int[] {429, 500, 502, 503}) {
            assertTrue(DriveException.fromResponse("x", status, "").isRetryable(), "HTTP " + status);
        }
        // Unlike the 403 above, reason forbidden is not a rate limit, so these statuses are not
        // retryable.
        for (int status : new int[] {400, 403, 404}) {
            assertFalse(DriveException.fromResponse("x", status, error(status, "forbidden").body()).isRetryable(), "HTTP " + status);
        }
    }

    private DriveClient client(int maxRetries) {
        DriveClient client = new DriveClient(HttpClient.newHttpClient(), auth, maxRetries, base());
        client.backoffBaseMillis = 1;
        return client;
    }

    private String base() {
        return "http://127.0.0.1:" + fake.getAddress().getPort();
    }

    /** The requests other than token refreshes. */
    private List<String> drive() {
        return seen.stream().filter(s -> !s.equals("POST /token")).toList();
    }

    private Reply session(String path) {
        // An absolute Location on this server, so chunk PUTs come back here under paths like /s1.
        return new Reply(200, "", "Location", base() + path);
    }

    private static Reply error(int status, String reason) {
        return new Reply(status, "{\"error\":{\"code\":" + status + ",\"message\":\"m\",\"errors\":[{\"reason\":\"" + reason + "\"}]}}");
    }

    private static String about(long limit, long usage) {
        return "{\"user\":{\"emailAddress\":\"me@example.com\"},\"storageQuota\":{\"limit\":\"" + limit + "\",\"usage\":\"" + usage + "\"}}";
    }

    private static String uploaded(String md5) {
        // Size and name fit the test file; id f is the file the corrupt-copy case deletes.
        return "{\"id\":\"f\",\"name\":\"b.tar.zst\",\"size\":\"10\",\"md5Checksum\":\"" + md5 + "\"}";
    }
}
