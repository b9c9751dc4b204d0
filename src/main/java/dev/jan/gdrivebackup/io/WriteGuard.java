package dev.jan.gdrivebackup.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collection;
import java.util.List;

/**
 * Single point that decides which disk paths may be written.
 *
 * <p>Protected roots are resolved to their real path once at construction time. Every check then
 * resolves the target's deepest existing ancestor via {@link Path#toRealPath()}, which follows
 * symlinks, so a symlink cannot smuggle a write into a protected root.
 *
 * <p>Deletions use the same check. Recursive deletion additionally refuses to operate on a tree
 * that contains a protected root.
 */
public final class WriteGuard {

    private final List<Path> protectedRoots;

    public WriteGuard(Collection<Path> protectedRoots) {
        // Roots are resolved once. A root that does not exist yet is resolved through its deepest
        // existing ancestor.
        this.protectedRoots = protectedRoots.stream()
                .map(WriteGuard::resolveReal)
                .toList();
    }

    /** Throws if {@code target} resolves into a protected root, otherwise returns it unchanged. */
    public Path check(Path target) {
        Path resolved = resolveReal(target);
        for (Path root : protectedRoots) {
            // Path.startsWith compares whole name elements, so /a/bc is not inside /a/b.
            if (resolved.startsWith(root)) {
                throw new SecurityException(
                        "Refusing to write inside protected directory " + root + ": " + target);
            }
        }
        return target;
    }

    public Path createDirectories(Path dir) throws IOException {
        return Files.createDirectories(check(dir));
    }

    public OutputStream newOutputStream(Path file, OpenOption... options) throws IOException {
        return Files.newOutputStream(check(file), options);
    }

    public void copy(Path source, Path target) throws IOException {
        Files.copy(source, check(target),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public void setLastModifiedTime(Path file, FileTime time) throws IOException {
        Files.setLastModifiedTime(check(file), time);
    }

    public void move(Path source, Path target) throws IOException {
        // The source is checked too, because a move removes it from its directory.
        check(source);
        check(target);
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Atomic moves are not always possible, fall back to a non-atomic move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void writeString(Path file, String content) throws IOException {
        Files.writeString(check(file), content);
    }

    /**
     * Same as {@link #writeString} for {@code 0600} files holding secrets. Where POSIX permissions
     * are supported, the file is re-created with owner-only permissions before writing.
     */
    public void writeStringPrivate(Path file, String content) throws IOException {
        check(file);
        // The old file is removed so its permissions are not reused. createFile sets owner-only
        // permissions at creation, before any content exists.
        Files.deleteIfExists(file);
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(file,
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        Files.writeString(file, content);
    }

    /** Deletes a single file or empty directory. */
    public boolean deleteIfExists(Path file) throws IOException {
        return Files.deleteIfExists(check(file));
    }

    /**
     * Deletes a directory tree. Refuses to run if the tree is, or contains, a protected root.
     */
    public void deleteRecursively(Path dir) throws IOException {
        check(dir);
        Path resolved = resolveReal(dir);
        for (Path root : protectedRoots) {
            // This is the reverse of check(): it refuses when a protected root lies inside the
            // tree, not only when the tree lies inside a root.
            if (root.startsWith(resolved)) {
                throw new SecurityException(
                        "Refusing to delete " + dir + ", it contains protected directory " + root);
            }
        }
        // NOFOLLOW_LINKS makes a symlink itself count as existing. A missing path is a no-op.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Each entry goes through check() again, so a symlinked entry is judged by where
                // it resolves.
                deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
                // A directory that could not be listed stops the walk with that error.
                if (exc != null) {
                    throw exc;
                }
                deleteIfExists(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Resolves the deepest existing ancestor, even when the final path does not exist yet. */
    static Path resolveReal(Path path) {
        // Normalizing first removes ".." segments lexically before any symlink is followed.
        Path absolute = path.toAbsolutePath().normalize();
        Path existing = absolute;
        Path remainder = absolute.getFileSystem().getPath("");
        while (existing != null) {
            try {
                return existing.toRealPath().resolve(remainder).normalize();
            } catch (NoSuchFileException e) {
                // Trailing names are moved into the remainder until an ancestor exists. For
                // /data/new/x.txt with only /data present, the result is the real path of /data
                // plus new/x.txt.
                remainder = existing.getFileName().resolve(remainder);
                existing = existing.getParent();
            } catch (IOException e) {
                // Errors other than a missing file, such as denied access, make the check fail
                // instead of passing.
                throw new IllegalStateException("Cannot resolve " + path, e);
            }
        }
        return absolute;
    }
}
