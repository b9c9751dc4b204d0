/*
 * Checks TarZstArchiver with each codec that ZstdCodec.select returns for the names "system" and
 * "java". One test creates an archive from a staged tree, passes verify(), and must unpack with
 * the zstd and tar command-line tools into the same files plus the manifest. The other corrupts or
 * truncates the archive and expects verify() to throw IOException. stage() builds the tree,
 * including a path longer than a plain ustar name allows, and contents() maps relative paths to
 * text for comparison.
 */
package dev.jan.gdrivebackup.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.jan.gdrivebackup.config.JsonStore;
import dev.jan.gdrivebackup.io.WriteGuard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TarZstArchiverTest {

    @TempDir
    Path tmp;

    @ParameterizedTest
    @ValueSource(strings = {"system", "java"})
    void gnuToolsUnpackTheStagedFilesAndTheManifest(String tool) throws Exception {
        Path staging = stage();
        Path archive = tmp.resolve("b.tar.zst");
        Manifest manifest = new Manifest();
        AtomicLong progress = new AtomicLong();
        TarZstArchiver archiver = archiver(tool);
        // Progress callbacks are summed and must equal the manifest's totalBytes.
        archiver.create(staging, archive, manifest, progress::addAndGet);
        archiver.verify(archive, manifest);

        // The zstd and tar programs must be on PATH and exit with 0.
        run(tmp, "zstd", "-d", "-q", "-o", "b.tar", "b.tar.zst");
        Path out = Files.createDirectory(tmp.resolve("out"));
        run(out, "tar", "-xf", tmp.resolve("b.tar").toString());

        Map<String, String> expected = contents(staging);
        // The archive also holds the manifest, serialized with JsonStore.GSON under MANIFEST_NAME.
        expected.put(TarZstArchiver.MANIFEST_NAME, JsonStore.GSON.toJson(manifest));
        assertEquals(expected, contents(out));
        // The manifest lists only the staged files, so it has one entry fewer than the unpacked
        // tree.
        assertEquals(expected.size() - 1, manifest.files.size());
        assertEquals(manifest.totalBytes, progress.get());
    }

    @ParameterizedTest
    @ValueSource(strings = {"system", "java"})
    void verifyRejectsAFlippedByteOrATruncatedArchive(String tool) throws Exception {
        Path staging = stage();
        Path archive = tmp.resolve("b.tar.zst");
        Manifest manifest = new Manifest();
        TarZstArchiver archiver = archiver(tool);
        archiver.create(staging, archive, manifest, n -> { });
        byte[] bytes = Files.readAllBytes(archive);

        byte[] flipped = bytes.clone();
        // Flips one bit in the middle of the archive.
        flipped[bytes.length / 2] ^= 0x10;
        Files.write(archive, flipped);
        assertThrows(IOException.class, () -> archiver.verify(archive, manifest));

        // Keeps only the first three quarters of the original bytes.
        Files.write(archive, java.util.Arrays.copyOf(bytes, bytes.length * 3 / 4));
        assertThrows(IOException.class, () -> archiver.verify(archive, manifest));
    }

    private static TarZstArchiver archiver(String tool) throws Exception {
        return new TarZstArchiver(ZstdCodec.select(tool, 3, 2, new WriteGuard(List.of())));
    }

    /** A world with nested files, one under a path too long for a plain ustar name, and an extra file */
    private Path stage() throws IOException {
        Path staging = tmp.resolve("staging");
        // "world/" plus four 31-character folders plus "r.0.0.mca" is 139 characters, more than
        // ustar's 100-byte name field holds.
        Path deep = staging.resolve("world/" + "region_folder_with_a_long_name/".repeat(4) + "r.0.0.mca");
        Files.createDirectories(deep.getParent());
        Files.createDirectories(staging.resolve("world/data"));
        StringBuilder noise = new StringBuilder();
        // The fixed seed makes the noise the same on every run; it is 20000 numbers with a newline
        // after every sixteenth.
        Random random = new Random(1);
        for (int i = 0; i < 20_000; i++) {
            noise.append(random.nextInt(1000)).append(i % 16 == 0 ? '\n' : ' ');
        }
        Files.writeString(deep, noise.toString());
        Files.writeString(staging.resolve("world/level.dat"), "level");
        Files.writeString(staging.resolve("world/data/raids.dat"), "raids");
        Files.writeString(staging.resolve("server.properties"), "motd=Hello\n");
        return staging;
    }

    private static Map<String, String> contents(Path dir) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                // Keys are paths relative to dir, sorted by the TreeMap, so trees from different
                // roots compare equal.
                files.put(dir.relativize(file).toString(), Files.readString(file));
            }
        }
        return files;
    }

    private static void run(Path dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
