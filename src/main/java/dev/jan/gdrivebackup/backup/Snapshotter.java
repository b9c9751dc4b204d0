package dev.jan.gdrivebackup.backup;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.io.WriteGuard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Copies the world into staging, file by file.
 * <p>
 * A file that was modified while it was read is read again.
 */
final class Snapshotter {
    /** How much is copied between two checks for a free reserve. */
    private static final long RESERVE_CHECK_INTERVAL = 256L * 1024 * 1024;
    /**
     * Gives whatever is writing the file time to finish before the next attempt.
     */
    private static final long RETRY_DELAY_MILLIS = 1000;

    private final WriteGuard guard;
    private final DiskGuard diskGuard;
    private final BackupStatus status;
    private final Cancellation cancellation;
    private final int retries;
    private final Throttle throttle;

    /**
     * Accumulates across copy() calls and is reset only when the reserve is checked.
     */
    private long bytesSinceReserveCheck;

    Snapshotter(WriteGuard guard, DiskGuard diskGuard, BackupStatus status,
                Cancellation cancellation, int retries, int maxMiBps) {
        this.guard = guard;
        this.diskGuard = diskGuard;
        this.status = status;
        this.cancellation = cancellation;
        this.retries = retries;
        // The average rate is measured from construction, so time spent between throttled copies
        // lets later copies run faster for a while.
        this.throttle = new Throttle(maxMiBps);
    }

    /** {@code target} is a UNIX-style path relative to the staging root. */
    record Entry(Path source, String target) {}

    /**
     * Plans the files behind {@code root} without copying anything yet,
     * skipping those matching one of the exclude globs.
     */
    static List<Entry> plan(Path root, String targetPrefix, List<String> excludes) throws IOException {
        List<PathMatcher> matchers = excludes.stream()
                .map(p -> FileSystems.getDefault().getPathMatcher("glob:" + p))
                .toList();
        if (Files.isRegularFile(root)) {
            // a single file is planned as is
            return List.of(new Entry(root, targetPrefix));
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files
                .filter(Files::isRegularFile)
                .filter(file -> matchers.stream().noneMatch(m -> m.matches(root.relativize(file))))
                .sorted()
                .map(file -> new Entry(file, targetPrefix + "/" + toUnix(root.relativize(file))))
                .toList();
        } catch (UncheckedIOException e) {
            // Files.walk reports I/O errors lazily as UncheckedIOException. Unwrapping keeps the
            // declared checked IOException.
            throw e.getCause();
        }
    }

    /**
     * Joins name elements with "/" whatever the platform separator is. For example, a\b on Windows
     * becomes "a/b".
     */
    private static String toUnix(Path relative) {
        List<String> parts = new ArrayList<>();
        relative.forEach(p -> parts.add(p.toString()));
        return String.join("/", parts);
    }

    /** Copies all entries and returns how many vanished during the copy. */
    int copy(List<Entry> entries, Path stagingRoot, Path worldDir) throws IOException, BackupException {
        int vanished = 0;
        for (Entry entry : entries) {
            cancellation.check();
            Path target = stagingRoot.resolve(entry.target());
            // Entries are flat, so each file's parent directories are created on demand.
            guard.createDirectories(target.getParent());
            if (!copyConsistent(entry.source(), target)) {
                vanished++;
            }
            // Checked only between files, so one large file can overshoot. For example, a 300 MiB
            // file is fully copied before the check.
            if (bytesSinceReserveCheck >= RESERVE_CHECK_INTERVAL) {
                bytesSinceReserveCheck = 0;
                diskGuard.checkReserve(stagingRoot);
                diskGuard.checkReserve(worldDir);
            }
        }
        return vanished;
    }

    /**
     * Copies a file, retrying while the source keeps changing.
     *
     * @return false when the file disappeared mid-backup
     */
    private boolean copyConsistent(Path source, Path target) throws IOException, BackupException {
        long size = 0;
        try {
            // Allows retries + 1 attempts in total. A retries of 0 means a single attempt.
            for (int attempt = 0; attempt <= retries; attempt++) {
                if (attempt > 0) {
                    GDriveBackupMod.LOGGER.debug("{} changed while it was copied, copying again ({}/{})",
                            source, attempt, retries);
                    sleep(RETRY_DELAY_MILLIS);
                }
                FileState before = FileState.of(source);
                size = copyFile(source, target);
                // Only size and modification time are compared. A change that keeps both goes
                // unnoticed.
                if (before.equals(FileState.of(source))) {
                    accept(size);
                    return true;
                }
            }
        } catch (NoSuchFileException e) {
            GDriveBackupMod.LOGGER.debug("Skipping {}, it was deleted during the backup", source);
            guard.deleteIfExists(target);
            return false;
        }
        // Kept changing: verify what was actually read before giving up.
        try {
            FileVerifier.verify(target);
        } catch (IOException e) {
            throw new BackupException("Could not get a consistent copy of " + source
                    + ", it kept changing: " + e.getMessage(), e);
        }
        accept(size);
        return true;
    }

    /**
     * Progress and the reserve counter are advanced once per accepted file, never per attempt.
     */
    private void accept(long size) {
        status.advance(size);
        bytesSinceReserveCheck += size;
    }

    /** What is inspected around a copy to know whether the file was modified meanwhile. */
    private record FileState(long size, FileTime modified) {
        static FileState of(Path file) throws IOException {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            return new FileState(attributes.size(), attributes.lastModifiedTime());
        }
    }

    private long copyFile(Path source, Path target) throws IOException, BackupException {
        if (!throttle.isEnabled()) {
            guard.copy(source, target);
            // The size is taken from the copy, because the source may have changed since.
            return Files.size(target);
        }
        // Throttled: copied by hand so the rate limit sees every byte. The
        // modification time is copied afterwards.
        byte[] buffer = new byte[1024 * 1024];
        long total = 0;
        try (InputStream in = Files.newInputStream(source);
             OutputStream out = guard.newOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                total += read;
                try {
                    // Pacing happens after the write, so the limit applies to bytes already
                    // written.
                    throttle.acquire(read);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new BackupException("Interrupted while copying", e);
                }
                cancellation.check();
            }
        }
        // Set after the stream is closed. Earlier, the writes would overwrite it.
        guard.setLastModifiedTime(target, Files.getLastModifiedTime(source));
        return total;
    }

    private static void sleep(long millis) throws BackupException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BackupException("Interrupted while copying", e);
        }
    }
}
