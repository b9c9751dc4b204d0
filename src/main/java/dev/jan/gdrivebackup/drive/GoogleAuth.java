package dev.jan.gdrivebackup.drive;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jan.gdrivebackup.config.JsonStore;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * OAuth 2.0 device flow against Google. The refresh token is the only long-lived secret and is
 * kept in the token file. The client id and secret are supplied through {@link #configure}.
 *
 * <p>HTTP is synchronous here: {@link #awaitAuthorization} polls for minutes and is meant to run
 * on a background thread.
 */
public final class GoogleAuth {

    /** Narrowest scope that covers creating and managing only the app's own files. */
    public static final String SCOPE = "https://www.googleapis.com/auth/drive.file";

    private static final String DEFAULT_BASE = System.getProperty("gdrivebackup.oauthBase", "https://oauth2.googleapis.com");
    /**
     * Tokens are treated as expired this long before their real expiry. A 3600 second token is
     * reused for 58 minutes, then refreshed.
     */
    private static final Duration EXPIRY_MARGIN = Duration.ofMinutes(2);

    private final HttpClient http;
    private final JsonStore store;
    private final Path tokenFile;
    private final URI deviceCodeUri;
    private final URI tokenUri;
    private final URI revokeUri;

    private volatile String clientId;
    private volatile String clientSecret;
    private volatile String refreshToken;

    private String accessToken;
    private Instant accessTokenExpiry = Instant.MIN;

    // Guarded by `this`. Incremented by reset(); an authorization flow records it when the code
    // is requested and refuses to store a token once it changed, so /gdrive reset cannot be
    // undone by a flow that slipped past the UI's cancel.
    private long generation;

    public GoogleAuth(HttpClient http, JsonStore store, Path tokenFile) {
        this(http, store, tokenFile, DEFAULT_BASE);
    }

    /** @param baseUrl base URL of the OAuth endpoints. */
    GoogleAuth(HttpClient http, JsonStore store, Path tokenFile, String baseUrl) {
        this.http = http;
        this.store = store;
        this.tokenFile = tokenFile;
        this.deviceCodeUri = URI.create(baseUrl + "/device/code");
        this.tokenUri = URI.create(baseUrl + "/token");
        this.revokeUri = URI.create(baseUrl + "/revoke");
    }

    /** Replaces the client credentials and reloads the stored refresh token for them. */
    public synchronized void configure(String clientId, String clientSecret) throws IOException {
        // A first call, with no previous client, always counts as a change.
        if (!clientId.equals(this.clientId) || !clientSecret.equals(this.clientSecret)) {
            // A cached access token belongs to the old client and has to be discarded.
            accessToken = null;
            accessTokenExpiry = Instant.MIN;
        }
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // When there is no token file, refreshToken becomes null and isAuthorized() reports false.
        StoredToken stored = store.readIfExists(tokenFile, StoredToken.class);
        this.refreshToken = stored == null ? null : stored.refreshToken;
    }

    public boolean isClientConfigured() {
        return clientId != null && !clientId.isBlank()
                && clientSecret != null && !clientSecret.isBlank();
    }

    public boolean isAuthorized() {
        return refreshToken != null;
    }

    /**
     * @param verificationUrl where the user opens the browser
     * @param userCode code to type in
     * @param deviceCode what {@link #awaitAuthorization} polls with
     * @param expiresIn time until the code expires
     * @param interval minimum time to wait between polls
     * @param generation flow generation captured when the code was requested, see {@link #storeTokens}
     */
    public record DeviceCode(String verificationUrl, String userCode, String deviceCode,
                             Duration expiresIn, Duration interval, long generation) {}

    public DeviceCode requestDeviceCode() throws IOException {
        requireClient();
        // The generation is read before the network call, so a reset that runs while the code is
        // being requested still invalidates this flow.
        long issuedGeneration;
        synchronized (this) {
            issuedGeneration = generation;
        }
        JsonObject json = post(deviceCodeUri, Map.of(
                "client_id", clientId,
                "scope", SCOPE), "Requesting a device code");
        // Either key name for the verification address is accepted, with verification_url
        // preferred.
        String verificationUrl = json.has("verification_url")
                ? json.get("verification_url").getAsString()
                : json.get("verification_uri").getAsString();
        return new DeviceCode(verificationUrl,
                json.get("user_code").getAsString(),
                json.get("device_code").getAsString(),
                Duration.ofSeconds(json.get("expires_in").getAsLong()),
                Duration.ofSeconds(json.has("interval") ? json.get("interval").getAsLong() : 5),
                issuedGeneration);
    }

    /**
     * Polls until the user approved, denied, or the code expired. When approval lands after a
     * {@link #reset} started a new generation, the new token is not stored and {@link AuthCancelledException}
     * is thrown, otherwise /gdrive reset would have no effect.
     *
     * @param cancelled checked between polls
     */
    public void awaitAuthorization(DeviceCode code, BooleanSupplier cancelled) throws IOException {
        long startGeneration = code.generation();
        Instant deadline = Instant.now().plus(code.expiresIn());
        long intervalMillis = code.interval().toMillis();
        while (Instant.now().isBefore(deadline)) {
            // The sleep comes before the first poll, so the first token request goes out one
            // interval after the code was issued.
            sleep(intervalMillis);
            // Cancellation and reset are checked after each sleep and before the next request, so
            // a cancelled flow sends no further polls.
            if (cancelled.getAsBoolean() || isReset(startGeneration)) {
                throw new AuthCancelledException();
            }
            HttpResponse<String> response = send(form(tokenUri, Map.of(
                    "client_id", clientId,
                    "client_secret", clientSecret,
                    "device_code", code.deviceCode(),
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code")));
            JsonObject json = parse(response.body());
            if (response.statusCode() == 200) {
                storeTokens(json, startGeneration);
                return;
            }
            // A response with no error field maps to the empty string and falls through to the
            // default branch as a DriveException.
            String error = json.has("error") ? json.get("error").getAsString() : "";
            switch (error) {
                case "authorization_pending" -> { /* keep polling */ }
                // The extra 5 seconds stays for the rest of the flow and adds up with each
                // slow_down, for example 5 s, then 10 s, then 15 s.
                case "slow_down" -> intervalMillis += 5000;
                case "access_denied" -> throw new IOException("Access was denied in the browser (access_denied)");
                case "expired_token" -> throw new IOException("The code expired, run /gdrive auth again");
                default -> throw DriveException.fromResponse("Authorization", response.statusCode(), response.body());
            }
        }
        // Reached when the local deadline passes without a final answer, reported the same as
        // expired_token.
        throw new IOException("The code expired, run /gdrive auth again");
    }

    private synchronized boolean isReset(long startGeneration) {
        return generation != startGeneration;
    }

    /**
     * The generation check and the token write share the lock with reset(). A reset either happens
     * first, so nothing is stored, or happens later and deletes the file.
     */
    private synchronized void storeTokens(JsonObject json, long startGeneration) throws IOException {
        if (generation != startGeneration) {
            throw new AuthCancelledException();
        }
        StoredToken stored = new StoredToken();
        stored.refreshToken = json.get("refresh_token").getAsString();
        // When the response omits scope, the requested SCOPE is recorded.
        stored.scope = json.has("scope") ? json.get("scope").getAsString() : SCOPE;
        stored.createdAt = Instant.now().toString();
        store.saveSecret(tokenFile, stored);
        this.refreshToken = stored.refreshToken;
        setAccessToken(json);
    }

    /**
     * A valid access token, refreshed when the cached one is missing or expires within
     * {@link #EXPIRY_MARGIN}.
     */
    public synchronized String accessToken() throws IOException {
        if (accessToken != null && Instant.now().isBefore(accessTokenExpiry.minus(EXPIRY_MARGIN))) {
            return accessToken;
        }
        requireClient();
        if (refreshToken == null) {
            throw new AuthRequiredException("Google Drive is not connected yet, run /gdrive setup");
        }
        HttpResponse<String> response = send(form(tokenUri, Map.of(
                "client_id", clientId,
                "client_secret", clientSecret,
                "refresh_token", refreshToken,
                "grant_type", "refresh_token")));
        // invalid_grant means the refresh token can no longer be used, so the user has to
        // authorize again.
        if (response.statusCode() == 400 && response.body().contains("invalid_grant")) {
            throw new AuthRequiredException(
                    "The Google Drive authorization expired or was revoked, run /gdrive auth "
                            + "(if this happens every 7 days, publish the OAuth consent screen)");
        }
        if (response.statusCode() != 200) {
            throw DriveException.fromResponse("Refreshing the access token",
                    response.statusCode(), response.body());
        }
        // Only the access token and its expiry change here. The stored refresh token is kept.
        setAccessToken(parse(response.body()));
        return accessToken;
    }

    /** Forces the next {@link #accessToken()} call to refresh. */
    public synchronized void invalidateAccessToken() {
        // The expiry is left as is. The null token alone makes the cache check miss.
        accessToken = null;
    }

    /** @param wasAuthorized a connection had been removed (otherwise there was nothing to reset) */
    public record ResetResult(boolean wasAuthorized, boolean revoked) {}

    /**
     * Forgets the connection: deletes the refresh token file even when revocation fails, and
     * invalidates any running authorization flow.
     */
    public ResetResult reset() throws IOException {
        String token;
        synchronized (this) {
            generation++;
            token = refreshToken;
            refreshToken = null;
            accessToken = null;
            // Local cleanup happens unconditionally, before the revocation request.
            store.delete(tokenFile);
        }
        if (token == null) {
            return new ResetResult(false, false);
        }
        try {
            // Revocation runs outside the lock so a slow request does not block accessToken()
            // callers. Local state is already cleared at this point.
            HttpResponse<String> response = send(form(revokeUri, Map.of("token", token)));
            return new ResetResult(true, response.statusCode() == 200);
        } catch (IOException e) {
            return new ResetResult(true, false);
        }
    }

    private void setAccessToken(JsonObject json) {
        accessToken = json.get("access_token").getAsString();
        // expires_in defaults to one hour when missing.
        accessTokenExpiry = Instant.now().plusSeconds(
                json.has("expires_in") ? json.get("expires_in").getAsLong() : 3600);
    }

    private void requireClient() throws AuthRequiredException {
        if (!isClientConfigured()) {
            throw new AuthRequiredException("Google Drive is not set up yet, run /gdrive setup");
        }
    }

    private JsonObject post(URI uri, Map<String, String> params, String action) throws IOException {
        HttpResponse<String> response = send(form(uri, params));
        if (response.statusCode() != 200) {
            throw DriveException.fromResponse(action, response.statusCode(), response.body());
        }
        return parse(response.body());
    }

    private static HttpRequest form(URI uri, Map<String, String> params) {
        String body = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)
                        + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    private HttpResponse<String> send(HttpRequest request) throws IOException {
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        } catch (IOException e) {
            // Transport failures become DriveException. Interruption restores the interrupt flag
            // and becomes a plain IOException instead.
            throw new DriveException("Network error: " + e.getMessage(), e);
        }
    }

    private static JsonObject parse(String body) throws IOException {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            // A body that is not a JSON object becomes an IOException that includes the body text.
            throw new IOException("Unexpected response from Google: " + body, e);
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    /** Persisted form of the token file. No client secret here. */
    static final class StoredToken {
        String refreshToken;
        String scope;
        String createdAt;
    }
}
