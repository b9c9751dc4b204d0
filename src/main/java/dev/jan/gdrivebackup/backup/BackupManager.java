package dev.jan.gdrivebackup.backup;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.archive.Manifest;
import dev.jan.gdrivebackup.archive.TarZstArchiver;
import dev.jan.gdrivebackup.archive.ZstdCodec;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.ModState;
import dev.jan.gdrivebackup.drive.AuthRequiredException;
import dev.jan.gdrivebackup.drive.DriveClient;
import dev.jan.gdrivebackup.drive.DriveUploader;
import dev.jan.gdrivebackup.io.WriteGuard;
import dev.jan.gdrivebackup.prune.PruneReport;
import dev.jan.gdrivebackup.prune.Pruner;
import dev.jan.gdrivebackup.util.Formatting;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;

/**
 * Coordinates a backup from start to finish.
 *
 * <p>The backup runs on its own thread so that it does not freeze
 * the game. The part that actually copies the world disables
 * world saving and re enables it as soon as it is done, see {@link SaveGuard}.
 *
 * <p>The work itself runs on the worker and watchdog threads and is cancelled with
 * {@link #shutdown}.
 */
public final class BackupManager {

    /** How long to wait for the server thread when switching saving off */
    private static final Duration SERVER_THREAD_TIMEOUT = Duration.ofMinutes(5);

    /** Directory the world is copied into during a backup */
    public static final String STAGING_DIR_NAME = ".gdrivebackup-staging";

    private final MinecraftServer server;
    private final Path serverDir;
    private final Path worldDir;
    private final WriteGuard guard;
    private final Supplier<BackupConfig> config;
    private final Supplier<ZoneId> zone;
    private volatile DriveUploader uploader;
    private final String defaultAddress;
    private final DriveUploader.StateAccess state;

    private final BackupStatus status = new BackupStatus();
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Both threads are daemons, so a backup never keeps the JVM alive. The worker runs at a low
     * priority to leave CPU to the game.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(daemon("GDriveBackup-Worker", 2));
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(daemon("GDriveBackup-Watchdog", 5));

    /**
     * A new token is created on every start. Shutdown then cancels the current backup, and a
     * cancel from an earlier backup never carries over.
     */
    private volatile Cancellation cancellation = new Cancellation();
    /** Runs at the start of a backup */
    private volatile Runnable onStart = () -> {
    };
    /** Which chunks the players are touching; see {@link Pruner#prune} */
    private volatile Supplier<Map<String, LongSet>> trackedChunks = Map::of;
    /** So that {@link #shutdown} can undo a save off state */
    private volatile SaveGuard activeSaveGuard;

    public BackupManager(MinecraftServer server, Path serverDir, Path worldDir, WriteGuard guard, Supplier<BackupConfig> config,
                         Supplier<ZoneId> zone, DriveUploader uploader, DriveUploader.StateAccess state) {
        this.server = server;
        this.serverDir = serverDir;
        this.worldDir = worldDir;
        this.guard = guard;
        this.config = config;
        this.zone = zone;
        this.uploader = uploader;
        this.state = state;
        this.defaultAddress = detectAddress(server);
    }

    public void setUploader(DriveUploader uploader) {
        this.uploader = uploader;
    }

    public void setTrackedChunks(Supplier<Map<String, LongSet>> trackedChunks) {
        this.trackedChunks = trackedChunks;
    }

    public void setOnStart(Runnable onStart) {
        this.onStart = onStart;
    }

    public BackupStatus status() {
        return status;
    }

    public boolean isRunning() {
        return running.get();
    }

    /** @return whether the backup was started. Only one runs at a time. */
    public boolean start(BackupMode mode, BackupListener listener) {
        // Returns false while another backup is running. The flag is cleared only in the worker's
        // finally block.
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        Cancellation token = new Cancellation();
        cancellation = token;
        status.start();
        onStart.run();
        // Everything below runs on the worker. Any exception from run ends in failed(), with a
        // BackupException's message passed on as it is.
        worker.execute(() -> {
            try {
                listener.completed(run(mode, listener, token));
            } catch (BackupException e) {
                GDriveBackupMod.LOGGER.debug("Backup failed", e);
                listener.failed(e.getMessage());
            } catch (Throwable t) {
                // Anything else, disk errors, Drive errors or bugs, must still end in a
                // failed() call.
                GDriveBackupMod.LOGGER.error("Backup failed unexpectedly", t);
                listener.failed("Unexpected error: " + t);
            } finally {
                // This runs even when a listener throws, so status and the running flag always
                // come back for the next start.
                status.reset();
                running.set(false);
            }
        });
        return true;
    }

    private BackupResult run(BackupMode requestedMode, BackupListener listener, Cancellation token) throws BackupException, IOException {
        Instant started = Instant.now();
        BackupConfig cfg = config.get();
        BackupMode mode = requestedMode;
        // A PRUNED request with pruning disabled is treated as FULL everywhere after this: the
        // name, the manifest and lastFullSuccess.
        if (mode == BackupMode.PRUNED && !cfg.prune.enabled) {
            GDriveBackupMod.LOGGER.info("Pruning is disabled in the config, making a full backup instead");
            mode = BackupMode.FULL;
        }
        List<String> warnings = new ArrayList<>();

        Path localDir = localDir(cfg);
        Path stagingRoot = stagingRoot(cfg);
        // The name is computed once so that the staging directory and the archive share it.
        String name = archiveBaseName(cfg, mode, ZonedDateTime.now(zone.get()));
        Path staging = stagingRoot.resolve(name);
        DiskGuard diskGuard = new DiskGuard(cfg.minFreeSpaceMiB);

        guard.createDirectories(localDir);
        guard.createDirectories(stagingRoot);
        List<Path> extras = resolveExtras(cfg);
        // The estimate counts every file of the world and the extras, including files that
        // cfg.exclude later skips.
        long estimate = DiskGuard.sizeOf(worldDir);
        for (Path extra : extras) {
            estimate += DiskGuard.sizeOf(extra);
        }
        // Runs before anything is copied, so a lack of space fails without leaving a partial copy.
        diskGuard.preflight(estimate, stagingRoot, localDir);
        token.check();
        try {
            // Copy the world while saving is off, then compress it with
            // saving back on. Keeps saving off for as short as possible.
            Duration saveOff = snapshot(cfg, staging, extras, diskGuard, listener, token);
            token.check();

            // Prune or verify the chunks of the staged copy; chunks that are already
            // corrupt in the world are kept and reported as a warning.
            PruneReport chunks = processChunks(cfg, mode, staging.resolve("world"), listener, token);
            // The warning lists at most three of the corrupt chunks.
            if (chunks != null && !chunks.corruptChunks.isEmpty()) {
                warnings.add(chunks.corruptChunks.size() + " chunk(s) are corrupt in the world itself and were kept as they are, e.g. "
                        + String.join(", ", chunks.corruptChunks.subList(0, Math.min(3, chunks.corruptChunks.size()))));
            }
            token.check();

            status.enter(BackupStatus.Phase.ARCHIVING, DiskGuard.sizeOf(staging));
            Manifest manifest = newManifest(mode);
            manifest.chunks = chunks;

            Path archive = localDir.resolve(name + ".tar.zst");
            // The archive is written and verified under a .part name, so only a verified archive
            // ever carries the final name. cleanupLeftovers removes .part files left by a killed
            // backup.
            Path part = localDir.resolve(name + ".tar.zst.part");
            ZstdCodec codec = ZstdCodec.select(cfg.compression.tool, cfg.compression.level, cfg.compression.threads, guard);
            GDriveBackupMod.LOGGER.info("Compressing with {}", codec.describe());
            TarZstArchiver archiver = new TarZstArchiver(codec);
            try {
                archiver.create(staging, part, manifest, status::advance);
                token.check();
                // Read the archive back and check it against the manifest before it
                // gets its final name.
                archiver.verify(part, manifest);
                guard.move(part, archive);
            } finally {
                // After a successful move there is nothing left to delete. After a failure this
                // removes the partial archive.
                guard.deleteIfExists(part);
            }
            // The staging copy is freed before the upload so it does not occupy disk space during
            // the transfer. The finally block below then finds nothing left.
            guard.deleteRecursively(staging);

            // Apply the local retention once the new archive is in place.
            LocalRetention.prune(guard, localDir, cfg.keepLocal);

            // The size is read before the upload because deleteLocalAfterUpload can remove the
            // local file.
            long archiveBytes = Files.size(archive);
            String driveLink = null;
            String uploadProblem = null;
            if (cfg.drive.enabled) {
                try {
                    uploader.requireReady();
                    driveLink = upload(cfg, archive, mode, listener, token);
                } catch (AuthRequiredException e) {
                    // Drive is not authorized. Not an error: the backup is
                    // saved locally and the problem is reported in the result.
                    uploadProblem = e.getMessage();
                } catch (IOException e) {
                    // When the backup was cancelled, the cancellation message replaces the upload
                    // error.
                    token.check();
                    throw new BackupException("Archive " + archive.getFileName() + " was saved locally, but the upload failed: " + e.getMessage(), e);
                }
            }
            // Reached only when the archive is saved locally, whether or not the upload happened.
            recordSuccess(mode, driveLink != null);
            return new BackupResult(mode, archive, manifest.files.size(), manifest.totalBytes, archiveBytes,
                    Duration.between(started, Instant.now()), saveOff, driveLink, uploadProblem, chunks, List.copyOf(warnings));
        } finally {
            // The staging copy is always removed, also after a failure.
            guard.deleteRecursively(staging);
            // The staging root is removed only if it is empty.
            deleteIfEmpty(stagingRoot);
        }
    }

    /**
     * Errors, such as a directory that no longer exists, are only logged. The backup result is not
     * affected.
     */
    private void deleteIfEmpty(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            if (entries.findAny().isEmpty()) {
                guard.deleteIfExists(dir);
            }
        } catch (IOException e) {
            GDriveBackupMod.LOGGER.debug("Could not remove {}", dir, e);
        }
    }

    /**
     * Prunes the chunks of the staged world copy for {@link BackupMode#PRUNED},
     * otherwise verifies them if {@code verifyChunks} is set. Returns null when
     * neither happens.
     */
    private PruneReport processChunks(BackupConfig cfg, BackupMode mode, Path stagedWorld, BackupListener listener, Cancellation token) throws IOException, BackupException {
        // The region size is the progress total for both pruning and verifying.
        long regionBytes = Pruner.regionBytes(stagedWorld);
        Pruner pruner = new Pruner(guard, token, status::advance);
        if (mode == BackupMode.PRUNED) {
            status.enter(BackupStatus.Phase.PRUNING, regionBytes);
            // The tracked chunks are only used when trackPlayerChanges is on. Otherwise pruning
            // gets an empty map.
            Map<String, LongSet> tracked = cfg.prune.trackPlayerChanges ? trackedChunks.get() : Map.of();
            PruneReport report = pruner.prune(stagedWorld, cfg.prune, tracked);
            listener.progress(String.format(Locale.ROOT, "Kept %,d of %,d chunks", report.keptChunks(), report.totalChunks()));
            return report;
        }
        if (cfg.verifyChunks) {
            status.enter(BackupStatus.Phase.VERIFYING, regionBytes);
            return pruner.verify(stagedWorld);
        }
        return null;
    }

    private String upload(BackupConfig cfg, Path archive, BackupMode mode, BackupListener listener, Cancellation token) throws IOException {
        status.enter(BackupStatus.Phase.UPLOADING, Files.size(archive));
        listener.progress("Uploading " + Formatting.bytes(Files.size(archive)) + " to Google Drive...");
        DriveClient.DriveFile file = uploader.upload(cfg.drive, serverFolderName(cfg), archive, mode.id(), status::advance, token::isCancelled);
        if (cfg.drive.deleteLocalAfterUpload) {
            // The local copy is removed only after the upload has returned a file.
            guard.deleteIfExists(archive);
        }
        return file.webViewLink();
    }

    /**
     * The configured server address, or the detected one when none is set,
     * turned into a folder name by {@link ArchiveNames#serverFolder}.
     */
    public String serverFolderName(BackupConfig cfg) {
        // A blank configured address uses the one detected once, in the constructor.
        String address = cfg.drive.serverAddress.isBlank() ? defaultAddress : cfg.drive.serverAddress;
        return ArchiveNames.serverFolder(address);
    }

    /**
     * Falls back from the server's IP setting to the local host name, then to "localhost". The
     * port is always appended, for example "localhost:25565".
     */
    private static String detectAddress(MinecraftServer server) {
        String host = server.getLocalIp();
        if (host == null || host.isBlank()) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                host = "localhost";
            }
        }
        return host + ":" + server.getPort();
    }

    /**
     * Failing to save state.json is only logged. The backup still counts as successful.
     */
    private void recordSuccess(BackupMode mode, boolean uploaded) {
        ModState s = state.get();
        // A successful upload confirms that Drive access works.
        if (uploaded) {
            s.driveVerified = true;
        }
        s.lastSuccess = Instant.now().toString();
        if (mode == BackupMode.FULL) {
            // lastFullSuccess moves only with FULL backups. PRUNED backups update only
            // lastSuccess.
            s.lastFullSuccess = s.lastSuccess;
        }
        try {
            state.save();
        } catch (IOException e) {
            GDriveBackupMod.LOGGER.warn("Could not save state.json", e);
        }
    }

    /**
     * Turns world saving off, copies the world and the extra files and turns
     * saving on again. Returns how long saving was off.
     */
    private Duration snapshot(BackupConfig cfg, Path staging, List<Path> extras, DiskGuard diskGuard, BackupListener listener, Cancellation token) throws BackupException, IOException {
        // A total of 0 makes percent() report -1 while waiting for the server thread.
        status.enter(BackupStatus.Phase.SAVING, 0);
        // Measured before engaging, so the reported save-off time includes the wait for the server
        // thread.
        Instant saveOffStart = Instant.now();
        SaveGuard saveGuard = SaveGuard.engage(server, SERVER_THREAD_TIMEOUT, token);
        // Published so that shutdown can re-enable saving from another thread.
        activeSaveGuard = saveGuard;
        // If the copy takes too long the watchdog re enables saving
        // and cancels the backup, which ends the copy with an error.
        ScheduledFuture<?> timeout = watchdog.schedule(() -> {
            if (!saveGuard.isReleased()) {
                GDriveBackupMod.LOGGER.warn("Copy exceeded {} minutes, re-enabling world saving", cfg.saveOffTimeoutMinutes);
                saveGuard.release();
                token.cancel("copy took longer than " + cfg.saveOffTimeoutMinutes + " minutes");
            }
        }, cfg.saveOffTimeoutMinutes, TimeUnit.MINUTES);
        try {
            // The exclude list applies only to the world. Each extra is staged under its own file
            // name with nothing excluded.
            List<Snapshotter.Entry> entries = new ArrayList<>(Snapshotter.plan(worldDir, "world", cfg.exclude));
            for (Path extra : extras) {
                entries.addAll(Snapshotter.plan(extra, extra.getFileName().toString(), List.of()));
            }
            // The sum of the planned files is the progress total of the copy.
            long total = 0;
            for (Snapshotter.Entry entry : entries) {
                total += Files.size(entry.source());
            }
            status.enter(BackupStatus.Phase.COPYING, total);
            Snapshotter snapshotter = new Snapshotter(guard, diskGuard, status, token, cfg.copyRetries, cfg.maxDiskMiBps);
            snapshotter.copy(entries, staging, worldDir);
        } finally {
            // Saving is enabled again, no matter what happened above.
            saveGuard.release();
            activeSaveGuard = null;
            // false: a watchdog task that is already running is not interrupted.
            timeout.cancel(false);
        }
        Duration saveOff = Duration.between(saveOffStart, Instant.now());
        listener.progress("World copied in " + saveOff.toSeconds() + "s, saving re-enabled. Compressing...");
        return saveOff;
    }

    private List<Path> resolveExtras(BackupConfig cfg) {
        List<Path> extras = new ArrayList<>();
        for (String entry : cfg.extraFiles) {
            // Entries are resolved against the server directory. An absolute entry stays as it is.
            // The overlap check relies on worldDir being absolute and normalized too.
            Path path = serverDir.resolve(entry).toAbsolutePath().normalize();
            // Rejects an extra that lies inside the world or that contains it. Either would stage
            // the world twice.
            if (path.startsWith(worldDir) || worldDir.startsWith(path)) {
                GDriveBackupMod.LOGGER.warn("Ignoring extra file {}: it overlaps the world directory", entry);
                continue;
            }
            if (!Files.exists(path)) {
                GDriveBackupMod.LOGGER.warn("Ignoring extra file {}: it does not exist", entry);
                continue;
            }
            extras.add(path);
        }
        return extras;
    }

    private Manifest newManifest(BackupMode mode) {
        Manifest manifest = new Manifest();
        manifest.modVersion = GDriveBackupMod.version();
        manifest.minecraftVersion = SharedConstants.getCurrentVersion().name();
        manifest.createdAt = ZonedDateTime.now(zone.get()).toOffsetDateTime().toString();
        manifest.worldName = worldDir.getFileName().toString();
        manifest.mode = mode.id();
        return manifest;
    }

    private String archiveBaseName(BackupConfig cfg, BackupMode mode, ZonedDateTime now) {
        // A blank backupName falls back to the world folder name.
        return ArchiveNames.baseName(cfg.backupName.isBlank() ? worldDir.getFileName().toString() : cfg.backupName, mode, now);
    }

    /** Directory the archives are written to. */
    public Path localDir(BackupConfig cfg) {
        return serverDir.resolve(cfg.localDir).toAbsolutePath().normalize();
    }

    private Path stagingRoot(BackupConfig cfg) {
        // A blank stagingDir puts the staging root inside the archive directory. A relative one is
        // resolved against the server directory.
        Path base = cfg.stagingDir.isBlank() ? localDir(cfg) : serverDir.resolve(cfg.stagingDir);
        return base.toAbsolutePath().normalize().resolve(STAGING_DIR_NAME);
    }

    /**
     * Removes the staging directory and the .part files that a killed
     * backup could have left behind.
     */
    public void cleanupLeftovers() {
        BackupConfig cfg = config.get();
        try {
            // This deletes the whole staging root, so it must not run while a backup is in
            // progress.
            guard.deleteRecursively(stagingRoot(cfg));
            Path localDir = localDir(cfg);
            if (Files.isDirectory(localDir)) {
                try (Stream<Path> files = Files.list(localDir)) {
                    for (Path part : files.filter(p -> p.getFileName().toString().endsWith(".tar.zst.part")).toList()) {
                        guard.deleteIfExists(part);
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            GDriveBackupMod.LOGGER.warn("Could not clean up leftovers of a previous backup", e);
        }
    }

    /**
     * Re enables saving, cancels a running backup and waits for it to end.
     */
    public void shutdown(Duration wait) {
        // the worker could still be inside its copy while the server closes the world
        SaveGuard saveGuard = activeSaveGuard;
        if (saveGuard != null) {
            saveGuard.release();
        }
        cancellation.cancel("server is stopping");
        // shutdown() lets the running task reach its next cancellation check. shutdownNow() on the
        // watchdog drops a pending timeout.
        worker.shutdown();
        watchdog.shutdownNow();
        try {
            if (!worker.awaitTermination(wait.toMillis(), TimeUnit.MILLISECONDS)) {
                GDriveBackupMod.LOGGER.warn("Backup did not stop within {}s; leftovers are removed on next start", wait.toSeconds());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory daemon(String name, int priority) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
    }

}
