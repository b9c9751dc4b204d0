package dev.jan.gdrivebackup.archive;

import dev.jan.gdrivebackup.prune.PruneReport;

import java.util.ArrayList;
import java.util.List;

/**
 * What a backup archive holds. It is stored as JSON in the archive's last entry,
 * {@link TarZstArchiver#MANIFEST_NAME}.
 */
public final class Manifest {
    public String modVersion;
    public String minecraftVersion;
    public String createdAt;
    public String worldName;
    public String mode;
    /** Null when neither pruning nor verifying ran */
    public PruneReport chunks;
    /** Every file of the archive except the manifest itself, in archive order */
    public List<Entry> files = new ArrayList<>();
    /** Sum of the sizes in {@link #files} */
    public long totalBytes;

    /** {@code sha256} is the lowercase hex SHA-256 of the file's content. */
    public record Entry(String path, long size, String sha256) {
    }
}
