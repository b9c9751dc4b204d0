package dev.jan.gdrivebackup.backup;

import java.util.Locale;

public enum BackupMode {
    /** The complete world. */
    FULL,
    /** The world with prunable chunks removed. */
    PRUNED;

    /**
     * The lower-case constant name, for example "pruned", is used in the manifest and for the
     * upload.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
