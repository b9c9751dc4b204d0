package dev.jan.gdrivebackup.backup;

/**
 * A flag that stops a backup at the next point where it is checked.
 *
 * <p>Whoever cancels gives the reason; the first reason is kept and
 * reported by {@link #check}.
 */
public final class Cancellation {

    private volatile String reason;

    public void cancel(String reason) {
        // A null reason leaves the token not cancelled.
        if (this.reason == null) {
            this.reason = reason;
        }
    }

    public boolean isCancelled() {
        return reason != null;
    }

    /**
     * Once cancelled, every later call throws, so each step after the cancel point stops.
     */
    public void check() throws BackupException {
        String r = reason;
        if (r != null) {
            throw new BackupException("Backup cancelled: " + r);
        }
    }
}
