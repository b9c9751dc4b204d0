package dev.jan.gdrivebackup.drive;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.ModState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * The Drive half of a backup run: quota preflight, folder mapping, the
 * resumable upload, and retention.
 */
public final class DriveUploader {

    public static final String MIME_TYPE = "application/zstd";

    /** Persists the found-or-created folder ids between runs and restarts. */
    public interface StateAccess {
        ModState get();
        void save() throws IOException;
    }

    private final DriveClient client;
    private final StateAccess state;

    public DriveUploader(DriveClient client, StateAccess state) {
        this.client = client;
        this.state = state;
    }

    public DriveClient.DriveFile upload(BackupConfig.Drive cfg, String serverFolderName, Path archive,
                                        String mode, LongConsumer progress, BooleanSupplier cancelled)
            throws IOException {
        long size = Files.size(archive);

        // Fail before uploading gigabytes that cannot fit.
        DriveClient.About about = client.about();
        // A limit of -1 means unlimited and skips the check. Figures are shown in whole MiB,
        // rounded down.
        if (about.limit() >= 0 && about.limit() - about.usage() < size) {
            throw new DriveException(String.format("Not enough Google Drive space: %d MiB free, %d MiB needed",
                (about.limit() - about.usage()) >> 20, size >> 20), 0, false);
        }

        String folderId = serverFolder(cfg, serverFolderName);
        DriveClient.DriveFile file = client.upload(archive, folderId, MIME_TYPE,
            Map.of("mode", mode), cfg.chunkMiB * 1024 * 1024, progress, cancelled);
        applyRetention(cfg, folderId, mode); // only ever after a confirmed upload
        return file;
    }

    public void requireReady() throws AuthRequiredException {
        client.requireAuthorized();
    }

    public DriveClient.About about() throws IOException {
        return client.about();
    }

    public List<DriveClient.DriveFile> list(BackupConfig.Drive cfg, String serverFolderName) throws IOException {
        return client.listBackups(serverFolder(cfg, serverFolderName));
    }

    /** Deletes only this mode's own files beyond its own keep count. */
    private void applyRetention(BackupConfig.Drive cfg, String folderId, String mode) throws IOException {
        // Any mode other than "full" uses keepPruned.
        int keep = mode.equals("full") ? cfg.keepFull : cfg.keepPruned;
        List<DriveClient.DriveFile> sameMode = client.listBackups(folderId).stream()
            .filter(f -> mode.equals(f.appProperties().get("mode")))
            .toList(); // listBackups is already newest-first
        // With keep 3 and five files, the two oldest are deleted. With keep 0, the new upload is
        // deleted as well.
        for (DriveClient.DriveFile old : sameMode.subList(Math.min(keep, sameMode.size()), sameMode.size())) {
            client.delete(old.id(), cfg.deletePermanently);
            GDriveBackupMod.LOGGER.info("Deleted old Drive backup {}", old.name());
        }
    }

    /**
     * The folder this server's backups go into, created on demand and cached.
     * A cached id survives across restarts, but is dropped when the folder is
     * gone or trashed, or the configured name changed — then we recreate.
     */
    private synchronized String serverFolder(BackupConfig.Drive cfg, String serverFolderName) throws IOException {
        ModState s = state.get();

        // A changed root name drops the cached id without a lookup.
        String rootId = s.driveRootFolderId != null && cfg.rootFolderName.equals(s.driveRootFolderName)
            ? client.findFolder(s.driveRootFolderId).map(DriveClient.DriveFile::id).orElse(null)
            : null;
        if (rootId == null) {
            rootId = client.createFolder(cfg.rootFolderName, null).id();
            s.driveRootFolderId = rootId;
            s.driveRootFolderName = cfg.rootFolderName;
            s.driveServerFolderId = null;   // a new root needs a new server folder
            // Saved before the server folder is made, so the root id survives if that next step
            // fails.
            state.save();
            GDriveBackupMod.LOGGER.info("Created Drive folder {}", cfg.rootFolderName);
        }

        // The cached id is reused only if the name still matches and the folder still exists.
        String serverId = s.driveServerFolderId != null && serverFolderName.equals(s.driveServerFolderName)
            ? client.findFolder(s.driveServerFolderId).map(DriveClient.DriveFile::id).orElse(null)
            : null;
        if (serverId == null) {
            serverId = client.createFolder(serverFolderName, rootId).id();
            s.driveServerFolderId = serverId;
            s.driveServerFolderName = serverFolderName;
            state.save();
            GDriveBackupMod.LOGGER.info("Created Drive folder {}/{}", cfg.rootFolderName, serverFolderName);
        }
        return serverId;
    }
}
