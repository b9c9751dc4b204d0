/*
 * Talks to the Google Drive v3 REST API over java.net.http: metadata calls are built by get, json
 * and request and wrapped in call, which retries with exponential backoff and refreshes the token
 * once on a first 401. Uploads hash the file, open a resumable session, then send positional
 * chunks whose responses interpret turns into a confirmed byte count or a finished DriveFile.
 * After a transient chunk failure, queryStatus asks Drive where to resume, and an expired session
 * makes upload start a new one from byte 0. Shared state is the GoogleAuth token source and
 * backoffBaseMillis, which every retry path uses.
 */
package dev.jan.gdrivebackup.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jan.gdrivebackup.GDriveBackupMod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal Google Drive v3 client over {@link java.net.http.HttpClient}.
 * Uploads use the resumable-session protocol: a session is opened once,
 * chunks are PUT until Drive confirms the whole file, and a dead session
 * restarts from byte 0.
 *
 * Every public method is blocking.
 */
public final class DriveClient {

    /**
     * Sent as the mimeType by createFolder so that Drive creates a folder rather than an empty
     * file.
     */
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /** The app property marking files we own on the user's Drive. */
    public static final String APP_PROPERTY = "gdrivebackup";

    /**
     * A system property can replace the host, and the constructor derives both the metadata base
     * and the upload endpoint from it, so one override redirects all traffic.
     */
    private static final String DEFAULT_BASE = System.getProperty("gdrivebackup.driveBase", "https://www.googleapis.com");

    /**
     * Field mask used on every file response; DriveFile.of reads these keys, falling back to null,
     * 0, false or an empty map for any that are absent.
     */
    private static final String FILE_FIELDS =
        "id,name,size,md5Checksum,createdTime,webViewLink,appProperties,trashed";

    /**
     * Matches only ranges starting at byte 0; group 1 is the inclusive index of the last byte
     * held, so "bytes=0-1048575" means 1048576 bytes confirmed.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=0-(\\d+)");

    /**
     * Applied to every request, including each chunk PUT; a timeout surfaces from send as a
     * DriveException.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    private final HttpClient http;
    private final GoogleAuth auth;
    /**
     * Used three ways: the retry cap in call, the cap on consecutive chunk failures in
     * uploadChunks, and the session restart cap in upload.
     */
    private final int maxRetries;
    private final String apiBase;
    private final String uploadApi;

    /** Backoff base in milliseconds; package-private so it can be overridden. */
    long backoffBaseMillis = 1000;

    /** A Drive file or folder, as returned by the API. */
    public record DriveFile(String id, String name, long size, String md5, String createdTime,
                            String webViewLink, Map<String, String> appProperties, boolean trashed) {

        /**
         * The id is read without a presence check, so a response lacking it fails here;
         * appProperties values are converted with getAsString.
         */
        static DriveFile of(JsonObject json) {
            Map<String, String> props = new HashMap<>();
            if (json.has("appProperties")) {
                json.getAsJsonObject("appProperties").entrySet()
                    .forEach(e -> props.put(e.getKey(), e.getValue().getAsString()));
            }
            return new DriveFile(
                json.get("id").getAsString(),
                string(json, "name"),
                json.has("size") ? json.get("size").getAsLong() : 0L,
                string(json, "md5Checksum"),
                string(json, "createdTime"),
                string(json, "webViewLink"),
                props,
                json.has("trashed") && json.get("trashed").getAsBoolean());
        }

        /**
         * Treats an absent key and an explicit JSON null alike, returning null.
         */
        private static String string(JsonObject json, String key) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** Account identity and quota. */
    public record About(String email, long limit, long usage) {}

    public DriveClient(HttpClient http, GoogleAuth auth, int maxRetries) {
        this(http, auth, maxRetries, DEFAULT_BASE);
    }

    DriveClient(HttpClient http, GoogleAuth auth, int maxRetries, String baseUrl) {
        this.http = http;
        this.auth = auth;
        this.maxRetries = maxRetries;
        this.apiBase = baseUrl + "/drive/v3";
        this.uploadApi = baseUrl + "/upload/drive/v3/files";
    }

    /** Fails fast if there are no usable credentials. */
    void requireAuthorized() throws AuthRequiredException {
        // The client configuration is checked before authorization, so the message tells which
        // setup step is missing; both cases carry status 401 and are not retryable.
        if (!auth.isClientConfigured()) {
            throw new AuthRequiredException("Google Drive is not set up yet, run /gdrive setup");
        }
        if (!auth.isAuthorized()) {
            throw new AuthRequiredException("Google Drive is not connected yet, run /gdrive setup");
        }
    }

    /**
     * A missing usage is reported as 0.
     */
    public About about() throws IOException {
        JsonObject json = call("Reading account info",
            () -> get(apiBase + "/about?fields=user(emailAddress),storageQuota(limit,usage)"));
        JsonObject quota = json.getAsJsonObject("storageQuota");
        // A missing limit means unlimited storage; it is reported as -1.
        return new About(
            json.getAsJsonObject("user").get("emailAddress").getAsString(),
            quota != null && quota.has("limit") ? quota.get("limit").getAsLong() : -1,
            quota != null && quota.has("usage") ? quota.get("usage").getAsLong() : 0);
    }

    /**
     * Looks a folder up by id. Empty when it no longer exists (deleted) or was
     * trashed — the caller then recreates it.
     */
    public Optional<DriveFile> findFolder(String id) throws IOException {
        // Only a 404 becomes an empty result; every other DriveException, including one left after
        // call's retries, reaches the caller.
        try {
            DriveFile file = DriveFile.of(call("Looking up folder", () -> get(
                apiBase + "/files/" + id + "?fields=" + FILE_FIELDS)));
            return file.trashed() ? Optional.empty() : Optional.of(file);
        } catch (DriveException e) {
            if (e.status() == 404) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /** Creates a folder, tagged so it is never mistaken for a backup. */
    public DriveFile createFolder(String name, String parentId) throws IOException {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("mimeType", FOLDER_MIME);
        // With no parent, the folder is created at the top level of the user's Drive.
        if (parentId != null) {
            meta.add("parents", array(parentId));
        }
        JsonObject props = new JsonObject();
        // The value "folder" differs from the "backup" value that listBackups filters on, so
        // folders never show up in a backup listing.
        props.addProperty(APP_PROPERTY, "folder");
        meta.add("appProperties", props);
        return DriveFile.of(call("Creating folder " + name, () -> json("POST",
            apiBase + "/files?fields=" + FILE_FIELDS, meta)));
    }

    /** All backups in a folder, newest first, following pagination to the end. */
    public List<DriveFile> listBackups(String folderId) throws IOException {
        // Restricts the listing to non-trashed direct children carrying the app property with
        // value "backup".
        String query = "'" + folderId + "' in parents and trashed = false"
            + " and appProperties has { key='" + APP_PROPERTY + "' and value='backup' }";
        List<DriveFile> files = new ArrayList<>();
        String pageToken = null;
        // Each page holds up to 200 files; the ordering applies across pages, so appending the
        // pages in turn keeps the whole list newest-first.
        do {
            String url = apiBase + "/files?pageSize=200&orderBy=createdTime%20desc"
                + "&fields=nextPageToken,files(" + FILE_FIELDS + ")&q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + (pageToken == null ? "" : "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8));
            JsonObject page = call("Listing backups", () -> get(url));
            for (JsonElement file : page.getAsJsonArray("files")) {
                files.add(DriveFile.of(file.getAsJsonObject()));
            }
            // A missing nextPageToken ends the loop, so an empty folder costs exactly one request
            // and returns an empty list.
            pageToken = page.has("nextPageToken") ? page.get("nextPageToken").getAsString() : null;
        } while (pageToken != null);
        return files;
    }

    /** Deletes a file for real, or trashes it when {@code permanently} is false. */
    public void delete(String fileId, boolean permanently) throws IOException {
        if (permanently) {
            // A DELETE answers 204 with an empty body, which request turns into an empty
            // JsonObject.
            call("Deleting file", () -> request("DELETE", apiBase + "/files/" + fileId,
                HttpRequest.BodyPublishers.noBody(), null));
        } else {
            JsonObject patch = new JsonObject();
            patch.addProperty("trashed", true);
            call("Trashing file", () -> json("PATCH", apiBase + "/files/" + fileId, patch));
        }
    }

    /**
     * Uploads {@code file} with one MD5 comparison at the end (never per
     * chunk), through a resumable session: chunks are PUT until Drive confirms
     * the whole file, a dead session restarts from byte 0, and transient
     * failures query the session for the confirmed offset before retrying.
     *
     * @param progress bytes newly confirmed by Drive
     * @param cancelled checked before each chunk
     */
    public DriveFile upload(Path file, String folderId, String mimeType,
                            Map<String, String> appProperties, int chunkBytes,
                            LongConsumer progress, BooleanSupplier cancelled) throws IOException {
        // Size and MD5 are taken once, before any network I/O; if the file changes later, the
        // final checksum comparison fails and the uploaded copy is deleted.
        long size = Files.size(file);
        String localMd5 = md5(file);

        JsonObject meta = new JsonObject();
        meta.addProperty("name", file.getFileName().toString());
        meta.addProperty("mimeType", mimeType);
        meta.add("parents", array(folderId));
        JsonObject props = new JsonObject();
        props.addProperty(APP_PROPERTY, "backup");
        // Caller properties are added after the "backup" tag, so a caller key equal to
        // APP_PROPERTY replaces that tag.
        appProperties.forEach(props::addProperty);
        meta.add("appProperties", props);

        // Allows maxRetries + 1 sessions, e.g. four with maxRetries 3; only UploadSessionExpired
        // starts another, which re-POSTs the metadata and resends from byte 0 because uploadChunks
        // always begins at offset 0.
        for (int session = 0; session <= maxRetries; session++) {
            URI sessionUri = startUploadSession(meta, mimeType, size);
            try {
                DriveFile uploaded = uploadChunks(sessionUri, file, size, chunkBytes, progress, cancelled);
                // A null md5 from Drive skips the comparison; equalsIgnoreCase is used because the
                // local hex is lowercase.
                if (uploaded.md5() != null && !uploaded.md5().equalsIgnoreCase(localMd5)) {
                    // Drive holds a corrupt copy: delete it so it can never be
                    // listed as a backup, then fail loudly.
                    delete(uploaded.id(), true);
                    // Thrown inside the try but not caught by the expired-session handler, so it
                    // ends the upload with no further sessions.
                    throw new DriveException("Uploaded file is corrupt (MD5 mismatch), it was deleted", 0, false);
                }
                return uploaded;
            } catch (UploadSessionExpired e) {
                GDriveBackupMod.LOGGER.warn("Upload session expired, starting over");
            }
        }
        throw new DriveException("Upload sessions kept expiring", 0, false);
    }

    private URI startUploadSession(JsonObject meta, String mimeType, long size) throws IOException {
        // The request is built inside the closure so each retry fetches a current bearer token.
        return call("Starting upload", () -> {
            HttpRequest request = authorized(uploadApi
                    + "?uploadType=resumable&fields=" + FILE_FIELDS)
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("X-Upload-Content-Type", mimeType)
                .header("X-Upload-Content-Length", Long.toString(size))
                .POST(HttpRequest.BodyPublishers.ofString(meta.toString()))
                .build();
            HttpResponse<String> response = send(request);
            check("Starting upload", response, 200);
            // The Location header is the session URI for all later chunk PUTs; its absence is
            // marked retryable, so call repeats the POST.
            return URI.create(response.headers().firstValue("Location")
                    .orElseThrow(() -> new DriveException("Upload session has no Location header", 0, true)));
        });
    }

    /** Sends the chunks from offset 0 and loops until Drive has confirmed the whole file. */
    private DriveFile uploadChunks(URI session, Path file, long size, int chunkBytes,
                                   LongConsumer progress, BooleanSupplier cancelled) throws IOException {
        // confirmed is the number of bytes Drive holds and the offset of the next chunk; failures
        // counts consecutive failed attempts and resets after any accepted chunk.
        long confirmed = 0;
        int failures = 0;
        // One buffer of chunkBytes is reused for every chunk, so chunkBytes bounds both memory and
        // request size.
        ByteBuffer buffer = ByteBuffer.allocate(chunkBytes);
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            while (true) {
                // Checked at the top of every iteration, including right after a failed chunk and
                // status query.
                if (cancelled.getAsBoolean()) {
                    throw new DriveException("Upload cancelled", 0, false);
                }
                try {
                    // The last chunk is shorter: size 10 MiB, chunk 4 MiB, confirmed 8 MiB gives 2
                    // MiB; for a zero-byte file the length is 0 and nothing is read.
                    int length = (int) Math.min(chunkBytes, size - confirmed);
                    // Positional read: retries always restart at the confirmed
                    // offset, so a short read must never move the channel.
                    buffer.clear().limit(length);
                    while (buffer.hasRemaining()) {
                        if (channel.read(buffer, confirmed + buffer.position()) < 0) {
                            // A plain IOException, not a DriveException, so the catch below skips
                            // it and the whole upload fails.
                            throw new IOException("Archive shrank during upload");
                        }
                    }
                    // A zero-byte archive has no `bytes 0-0/0` range; `bytes */0`
                    // completes the upload with the single (empty) PUT.
                    String range = size == 0 ? "bytes */0"
                        : "bytes " + confirmed + "-" + (confirmed + length - 1) + "/" + size;

                    // Built directly rather than through call, because retries here must first ask
                    // Drive for the resume offset.
                    HttpRequest request = HttpRequest.newBuilder(session)
                        .timeout(REQUEST_TIMEOUT)
                        .header("Authorization", "Bearer " + auth.accessToken())
                        .header("Content-Range", range)
                        .PUT(HttpRequest.BodyPublishers.ofByteArray(buffer.array(), 0, length))
                        .build();
                    Result result = interpret(send(request));
                    if (result.file() != null) {
                        // Reports the remaining bytes, so the amounts passed to progress add up to
                        // size.
                        progress.accept(size - confirmed);
                        return result.file();
                    }
                    // Drive may keep fewer bytes than were sent; the next chunk then rereads from
                    // its confirmed offset, e.g. sending 0-4194303 and receiving "bytes=0-2097151"
                    // advances by 2097152.
                    progress.accept(result.confirmed() - confirmed);
                    confirmed = result.confirmed();
                    failures = 0;
                } catch (DriveException e) {
                    // With maxRetries 3, the fourth consecutive failure is thrown; an expired
                    // session goes straight up to upload for a new session.
                    if (e instanceof UploadSessionExpired || !e.isRetryable() || ++failures > maxRetries) {
                        throw e;
                    }
                    if (e.status() == 401) {
                        // Refresh the token and ask Drive where to continue.
                        auth.invalidateAccessToken();
                    }
                    backoff(failures, e);
                    long before = confirmed;
                    // queryStatus retries through call on its own, and an UploadSessionExpired it
                    // throws escapes this catch block and reaches upload.
                    Result status = queryStatus(session, size);
                    if (status.file() != null) {
                        progress.accept(size - before);
                        return status.file();
                    }
                    // The offset comes from Drive, not from what was sent, so a partially accepted
                    // chunk resumes at the correct byte.
                    confirmed = status.confirmed();
                    progress.accept(confirmed - before);
                }
            }
        }
    }

    /** Asks Drive how far a dropped session got (an empty PUT with a wildcard Content-Range). */
    private Result queryStatus(URI session, long size) throws IOException {
        // Drive answers 308 with the held range, or 200/201 with the file if the upload had
        // actually completed.
        return call("Querying upload status", () -> {
            HttpRequest request = HttpRequest.newBuilder(session)
                .timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + auth.accessToken())
                .header("Content-Range", "bytes */" + size)
                .PUT(HttpRequest.BodyPublishers.noBody())
                .build();
            return interpret(send(request));
        });
    }

    /** Drive's verdict on a resumable PUT: either it is done, or how many bytes it has. */
    private record Result(long confirmed, DriveFile file) {}

    /**
     * confirmed is -1 whenever file is set, so callers test file first.
     */
    private static Result interpret(HttpResponse<String> response) throws DriveException {
        int status = response.statusCode();
        if (status == 200 || status == 201) {
            return new Result(-1, DriveFile.of(JsonParser.parseString(response.body()).getAsJsonObject()));
        }
        if (status == 308) {
            Optional<String> range = response.headers().firstValue("Range");
            if (range.isEmpty()) {
                return new Result(0, null); // Drive has received nothing so far
            }
            Matcher m = RANGE.matcher(range.get());
            if (!m.matches()) {
                throw new DriveException("Unexpected Range header " + range.get(), 0, true);
            }
            // Adds 1 because the range end is inclusive.
            return new Result(Long.parseLong(m.group(1)) + 1, null);
        }
        // Drive answers 404 or 410 when the session URI no longer exists.
        if (status == 404 || status == 410) {
            throw new UploadSessionExpired();
        }
        // Every other status goes through DriveException.fromResponse, which decides whether it is
        // retryable.
        throw DriveException.fromResponse("Uploading", status, response.body());
    }

    /**
     * Not retryable, so call rethrows it at once; only upload catches it, by type.
     */
    private static final class UploadSessionExpired extends DriveException {
        UploadSessionExpired() {
            super("Upload session expired", 404, false);
        }
    }

    /** A request closure: everything that must be redone per retry (bearer token, fresh body). */
    @FunctionalInterface
    private interface Call<T> {
        T run() throws IOException;
    }

    /**
     * Runs {@code call} with exponential backoff on retryable errors; a first
     * 401 is retried with a refreshed access token.
     */
    private <T> T call(String action, Call<T> call) throws IOException {
        // Rethrows unless the attempt may be retried: a 401 on the first attempt always gets one
        // retry, and otherwise only retryable errors before attempt maxRetries, so maxRetries 3
        // allows four tries in all.
        for (int attempt = 0; ; attempt++) {
            try {
                return call.run();
            } catch (DriveException e) {
                if (e instanceof AuthRequiredException || e instanceof UploadSessionExpired
                        || (e.status() != 401 || attempt != 0)
                        && (!e.isRetryable() || attempt >= maxRetries)) {
                    throw e;
                }
                // Dropping the cached token makes the next accessToken call inside the closure
                // obtain a fresh one.
                if (e.status() == 401 && attempt == 0) {
                    auth.invalidateAccessToken();
                }
                // attempt + 1 makes the first retry wait about one base interval.
                backoff(attempt + 1, e);
            }
        }
    }

    private void backoff(int attempt, IOException cause) throws IOException {
        // Exponential, capped at 64 times the base, with up to one base of jitter.
        long millis = Math.min(64 * backoffBaseMillis, backoffBaseMillis << Math.min(attempt - 1, 6))
            + (long) (Math.random() * backoffBaseMillis);
        // Seconds are truncated, so waits under one second log as 0.
        GDriveBackupMod.LOGGER.warn("{}; retrying in {}s", cause.getMessage(), millis / 1000);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers; the plain IOException is not a
            // DriveException, so call does not retry it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    private JsonObject get(String url) throws IOException {
        return request("GET", url, HttpRequest.BodyPublishers.noBody(), null);
    }

    private JsonObject json(String method, String url, JsonObject body) throws IOException {
        return request(method, url, HttpRequest.BodyPublishers.ofString(body.toString()), "application/json; charset=UTF-8");
    }

    /**
     * Expects 200 or 204; the error label drops the query string, and a blank body becomes an
     * empty JsonObject.
     */
    private JsonObject request(String method, String url, HttpRequest.BodyPublisher body,
                               String contentType) throws IOException {
        HttpRequest.Builder builder = authorized(url).method(method, body);
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        HttpResponse<String> response = send(builder.build());
        check(method + " " + url.replaceAll("\\?.*", ""), response, 200, 204);
        return response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * The token is read when the builder is created, which is why callers build requests inside
     * the call closure.
     */
    private HttpRequest.Builder authorized(String url) throws IOException {
        return HttpRequest.newBuilder(URI.create(url))
            .timeout(REQUEST_TIMEOUT)
            .header("Authorization", "Bearer " + auth.accessToken());
    }

    /**
     * Returns on the first matching status and otherwise converts the response into a
     * DriveException.
     */
    private static void check(String action, HttpResponse<String> response, int... expected) throws DriveException {
        for (int status : expected) {
            if (response.statusCode() == status) {
                return;
            }
        }
        throw DriveException.fromResponse(action, response.statusCode(), response.body());
    }

    private HttpResponse<String> send(HttpRequest request) throws IOException {
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        } catch (IOException e) {
            // Network failures, timeouts included, become DriveExceptions with the cause attached,
            // so call and uploadChunks can apply their retry rules to them.
            throw new DriveException("Network error: " + e.getMessage(), e);
        }
    }

    /**
     * Drive takes parents as a JSON array even when there is only one.
     */
    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    /**
     * Streams the whole file through the digest once, discarding the bytes, and returns lowercase
     * hex.
     */
    private static String md5(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // MD5 ships with every JVM
        }
    }
}
