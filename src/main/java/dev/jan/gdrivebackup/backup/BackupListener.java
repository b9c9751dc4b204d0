package dev.jan.gdrivebackup.backup;

/**
 * Progress sink of a backup. {@link #failed} also fires when the backup
 * was cancelled, the message then states that.
 */
public interface BackupListener {

    void progress(String message);

    void completed(BackupResult result);

    void failed(String message);

    /**
     * The combined listener calls this listener first and then the other. If this one throws, the
     * other is not called.
     */
    default BackupListener and(BackupListener other) {
        BackupListener self = this;
        return new BackupListener() {
            @Override
            public void progress(String message) {
                self.progress(message);
                other.progress(message);
            }

            @Override
            public void completed(BackupResult result) {
                self.completed(result);
                other.completed(result);
            }

            @Override
            public void failed(String message) {
                self.failed(message);
                other.failed(message);
            }
        };
    }
}
