package dev.jan.gdrivebackup.backup;

import dev.jan.gdrivebackup.region.RegionFileReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reads a copied file end to end to check that it is structurally intact.
 */
public final class FileVerifier {
    private FileVerifier() {}

    /**
     * Throws if the file cannot be read fully and consistently. A file kind
     * this class does not understand is accepted as is: it is still copied
     * byte for byte, just not verifiable.
     */
    public static void verify(Path file) throws IOException {
        String name = file.getFileName().toString();

        if (RegionFileReader.isRegionFileName(name)) {
            verifyRegion(file);
        } else if (name.endsWith(".dat") || name.endsWith(".dat_old")) {
            verifyNbt(file);
        }
    }

    /** Reads the tag of every chunk slot in the region file. */
    private static void verifyRegion(Path file) throws IOException {
        try (RegionFileReader region = new RegionFileReader(file)) {
            for (RegionFileReader.ChunkSlot slot : region.chunks()) {
                region.readTag(slot);
            }
        }
    }

    private static void verifyNbt(Path file) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            // Marks before peeking so the two magic bytes can be rewound and the parser reads the
            // stream from its first byte.
            in.mark(2);
            // The && skips the second read when the first byte already differs. An empty file
            // reads -1, so it is treated as not gzip and accepted unchecked.
            boolean gzip = in.read() == 0x1F && in.read() == 0x8B;
            in.reset();
            // only gzip-compressed NBT is parsed
            if (gzip) {
                // With no size cap, a large level file is never rejected for its size alone.
                NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            }
        } catch (RuntimeException e) {
            // Malformed data surfaces as runtime exceptions from the reader
            throw new IOException("Corrupt NBT file " + file + ": " + e, e);
        }
    }
}
