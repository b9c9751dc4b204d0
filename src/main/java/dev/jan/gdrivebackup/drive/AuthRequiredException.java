package dev.jan.gdrivebackup.drive;

/** No usable credentials — the user must run {@code /gdrive setup}. Never retried. */
public final class AuthRequiredException extends DriveException {
    /**
     * Status 401 with retryable false; call() rethrows it before the one-time 401 token refresh.
     */
    public AuthRequiredException(String message) { super(message, 401, false); }
}
