package dev.jan.gdrivebackup.backup;

import dev.jan.gdrivebackup.prune.PruneReport;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * sourceBytes and files come from the manifest. chunks is null when neither pruning nor verifying
 * ran. The archive may no longer exist locally after deleteLocalAfterUpload.
 */
public record BackupResult(
        BackupMode mode,
        Path archive,
        int files,
        long sourceBytes,
        long archiveBytes,
        Duration duration,
        Duration saveOffDuration,
        /** A web view link, or null when the backup was not uploaded */
        String driveLink,
        /** Why the upload was skipped, or null */
        String uploadProblem,
        PruneReport chunks,
        /** Problems that did not stop the backup, but are worth a look */
        List<String> warnings
) {
    public String archiveName() {
        return archive.getFileName().toString();
    }
}
