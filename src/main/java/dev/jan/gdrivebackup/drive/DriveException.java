package dev.jan.gdrivebackup.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Set;

/**
 * A failed Google request, with the HTTP status (0 when there was none) and whether a retry may
 * help.
 */
public class DriveException extends IOException {

    /** Drive answers these with 403, but they pass once the rate drops. */
    private static final Set<String> RATE_LIMITS = Set.of("rateLimitExceeded", "userRateLimitExceeded");

    private final int status;
    private final boolean retryable;

    public DriveException(String message, int status, boolean retryable) {
        super(message);
        this.status = status;
        this.retryable = retryable;
    }

    /** A network error: no status, and always worth a retry. */
    public DriveException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
        this.retryable = true;
    }

    public int status() {
        return status;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /**
     * Reads Google's error out of {@code body}, in Drive's shape
     * ({"error":{"message", "errors":[{"reason"}]}}) or OAuth's ({"error":"invalid_client",
     * "error_description"}); a body that is not JSON is kept as text.
     */
    public static DriveException fromResponse(String action, int status, String body) {
        String name = null;
        String text = body == null ? "" : body.strip();
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            JsonElement error = json.get("error");
            if (error != null && error.isJsonObject()) {
                JsonObject drive = error.getAsJsonObject();
                name = firstReason(drive.getAsJsonArray("errors"));
                if (name == null) {
                    name = firstReason(drive.getAsJsonArray("details"));
                }
                text = drive.has("message") ? drive.get("message").getAsString() : "";
            } else if (error != null && error.isJsonPrimitive()) {
                name = error.getAsString();
                text = json.has("error_description") ? json.get("error_description").getAsString() : "";
            }
        } catch (RuntimeException notJson) {
            // kept as text
        }
        StringBuilder message = new StringBuilder(action).append(" failed (HTTP ").append(status).append(")");
        if (name != null) {
            message.append(": ").append(name);
        }
        if (!text.isEmpty()) {
            message.append(name != null ? " - " : ": ").append(text);
        }
        boolean retryable = status == 429 || status >= 500 || name != null && RATE_LIMITS.contains(name);
        return new DriveException(message.toString(), status, retryable);
    }

    private static String firstReason(JsonArray entries) {
        if (entries != null) {
            for (JsonElement entry : entries) {
                if (entry.isJsonObject() && entry.getAsJsonObject().has("reason")) {
                    return entry.getAsJsonObject().get("reason").getAsString();
                }
            }
        }
        return null;
    }
}
