package dev.jan.gdrivebackup.backup;

/**
 * A backup step that failed; the message reaches the player as "Backup failed: ...".
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
