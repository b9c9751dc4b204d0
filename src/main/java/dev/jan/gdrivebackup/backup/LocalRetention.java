/*
 * Deletes local backup archives beyond a keep count, keeping the newest. Only regular files whose
 * names yield a timestamp from ArchiveNames are considered, ranked by that timestamp text, and
 * removal goes through the WriteGuard.
 */
package dev.jan.gdrivebackup.backup;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.io.WriteGuard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Prunes old archives from the local backup directory.
 */
final class LocalRetention {
    private LocalRetention() {}

    /**
     * With keep 3 and five archives, the two oldest are deleted; if keep is at least the archive
     * count, nothing is.
     */
    static void prune(WriteGuard guard, Path dir, int keep) throws IOException {
        List<Path> archives;
        try (Stream<Path> files = Files.list(dir)) {
            archives = files
                .filter(Files::isRegularFile)
                .filter(p -> ArchiveNames.timestamp(p.getFileName().toString()).isPresent())
                .sorted(Comparator.comparing(LocalRetention::timestamp).reversed())
                .toList();
        }
        // sorted newest first: everything past the keep count is expired
        for (Path old : archives.subList(Math.min(keep, archives.size()), archives.size())) {
            guard.deleteIfExists(old);
            GDriveBackupMod.LOGGER.info("Deleted old local backup {}", old.getFileName());
        }
    }

    /**
     * Timestamps compare as strings, lexicographically. The orElse fallback is never reached here,
     * because the filter keeps only names that have a timestamp.
     */
    private static String timestamp(Path archive) {
        return ArchiveNames.timestamp(archive.getFileName().toString()).orElse("");
    }
}
