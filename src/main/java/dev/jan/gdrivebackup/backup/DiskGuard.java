package dev.jan.gdrivebackup.backup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Disk space checks before and during a backup.
 *
 * <p>The copy and the archive both need space, separate from the world.
 * {@link #checkReserve} lets later steps check the free space again.
 */
public final class DiskGuard {

    /**
     * 1024 * 1024 fits in an int, so this product does not overflow.
     */
    private static final long MIB = 1024 * 1024;
    private final long reserveBytes;

    /**
     * Factor the archive size is estimated with in {@link #preflight}; conservatively the whole
     * source size.
     */
    private static final double ARCHIVE_SIZE_FACTOR = 1.0;

    public DiskGuard(long reserveMiB) {
        // A reserve of 0 only requires the needed bytes themselves. A negative reserve lets
        // require pass even when usable space is short.
        this.reserveBytes = reserveMiB * MIB;
    }

    /**
     * Accepts a single file or a directory tree. A missing path makes the walk throw
     * NoSuchFileException.
     */
    public static long sizeOf(Path dir) throws IOException {
        if (Files.isRegularFile(dir)) {
            return Files.size(dir);
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).mapToLong(DiskGuard::sizeOrZero).sum();
        } catch (UncheckedIOException e) {
            // The IOException is unwrapped so callers see the original checked exception.
            throw e.getCause();
        }
    }

    // A file can vanish between the walk and the size call.
    private static long sizeOrZero(Path file) {
        try {
            return Files.size(file);
        } catch (NoSuchFileException e) {
            return 0L;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fails before any data is copied when either directory lacks the space.
     * When both directories are on the same file store, the space for the copy
     * and the archive together is required there.
     */
    public void preflight(long sourceBytes, Path stagingDir, Path archiveDir) throws IOException, BackupException {
        // With 2000 MiB of source on one file store, 4000 MiB plus the reserve must be free there.
        // On two stores, each needs 2000 MiB plus the reserve.
        long archiveBytes = (long) (sourceBytes * ARCHIVE_SIZE_FACTOR);
        if (Files.getFileStore(stagingDir).equals(Files.getFileStore(archiveDir))) {
            require(stagingDir, sourceBytes + archiveBytes);
        } else {
            require(stagingDir, sourceBytes);
            require(archiveDir, archiveBytes);
        }
    }

    /** @throws BackupException when the volume has less free space than the reserve */
    public void checkReserve(Path dir) throws IOException, BackupException {
        // Needs 0 bytes, so only the reserve has to remain free.
        require(dir, 0);
    }

    private void require(Path dir, long bytes) throws IOException, BackupException {
        long usable = Files.getFileStore(dir).getUsableSpace();
        // With 5000 MiB usable, 4000 MiB needed and a 1024 MiB reserve, 1000 is below 1024, so
        // this throws.
        if (usable - bytes < reserveBytes) {
            throw new BackupException(String.format(
                    "Not enough disk space in %s: %d MiB free, %d MiB needed plus %d MiB reserve",
                    dir, usable / MIB, bytes / MIB, reserveBytes / MIB));
        }
    }
}
