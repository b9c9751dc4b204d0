package dev.jan.gdrivebackup.backup;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Naming scheme of the archives and of the Drive folders. */
public final class ArchiveNames {

    /**
     * Only this extension is written by the archiver and matched by NAME.
     */
    public static final String EXTENSION = ".tar.zst";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Group 1 is the timestamp right before the optional suffix and the extension. The regex also
     * accepts the "_full" and "_pruned" suffixes, although baseName only appends "-FULL".
     */
    private static final Pattern NAME = Pattern.compile(".+_(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})(-FULL|_full|_pruned)?\\.tar\\.zst");

    private ArchiveNames() {
    }

    public static String baseName(String worldName, BackupMode mode, ZonedDateTime now) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_", so
        // "My World" gives "My_World".
        String world = worldName.replaceAll("[^A-Za-z0-9._-]", "_");
        return world + "_" + TIME.format(now) + (mode == BackupMode.FULL ? "-FULL" : "");
    }

    /** The {@code yyyy-MM-dd_HH-mm-ss} part of an archive name, if it is one */
    public static Optional<String> timestamp(String fileName) {
        Matcher matcher = NAME.matcher(fileName);
        return matcher.matches() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    /**
     * The Drive folder an archive lands in. Turns addresses into folder-safe names.
     */
    public static String serverFolder(String address) {
        // "a.b:1" becomes "a_b-1". Slashes and backslashes become "_" so the address cannot add
        // path levels.
        return address
                .trim()
                .replace('.', '_')
                .replace(':', '-')
                .replaceAll("[/\\\\]", "_");
    }
}
