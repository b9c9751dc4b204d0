package dev.jan.gdrivebackup.drive;

import java.io.IOException;

/** The user cancelled the authorization. Never retried. */
public final class AuthCancelledException extends IOException {
    /**
     * Not a DriveException, so call() never catches or retries it.
     */
    public AuthCancelledException() { super("Authorization cancelled"); }
}
