package dev.jan.gdrivebackup.region;

import dev.jan.gdrivebackup.io.WriteGuard;
import dev.jan.gdrivebackup.region.RegionFileReader.RawChunk;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

/**
 * Writes region files from chunks that are already compressed on disk.
 * Writing raw chunks keeps timestamps and compression untouched.
 */
public final class RegionFileWriter {

    /** The sector count of a chunk entry is a single byte. */
    private static final int MAX_SECTORS_PER_CHUNK = 255;

    private RegionFileWriter() {
    }

    /**
     * Writes a region file with the given raw chunks.
     */
    public static void write(WriteGuard guard, Path target, List<RawChunk> chunks) throws IOException {
        // Sorting by slot index makes the payloads below appear in the same order as their
        // assigned sectors.
        List<RawChunk> ordered = chunks.stream()
                .sorted(Comparator.comparingInt(chunk -> chunk.slot().index()))
                .toList();

        // assign sectors
        int[] offsets = new int[RegionFileReader.CHUNKS_PER_REGION];
        int[] timestamps = new int[RegionFileReader.CHUNKS_PER_REGION];
        // Sectors 0 and 1 are taken by the two header tables.
        int sector = 2;
        for (RawChunk chunk : ordered) {
            int sectors = sectorsFor(chunk);
            // The count must fit in the low byte of the offset entry.
            if (sectors > MAX_SECTORS_PER_CHUNK) {
                throw new IOException("Chunk " + chunk.slot() + " is too large for a region file");
            }
            // This is the reader's packing. For example, the first chunk at sector 2 taking 1
            // sector gives 0x201.
            offsets[chunk.slot().index()] = sector << 8 | sectors;
            timestamps[chunk.slot().index()] = chunk.slot().timestamp();
            sector += sectors;
        }

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                guard.newOutputStream(target), 1 << 16))) {
            // Entries are written in slot order. Absent slots stay 0, which the reader treats as
            // empty.
            for (int offset : offsets) {
                out.writeInt(offset);
            }
            for (int timestamp : timestamps) {
                out.writeInt(timestamp);
            }
            for (RawChunk chunk : ordered) {
                out.writeInt(chunk.payload().length + 1); // length = version byte + payload
                out.writeByte(chunk.version());
                out.write(chunk.payload());
                // pad to the sector boundary
                int used = Integer.BYTES + 1 + chunk.payload().length;
                // For example, a 100-byte payload uses 105 bytes, so 3991 zero bytes follow.
                int padding = sectorsFor(chunk) * RegionFileReader.SECTOR_BYTES - used;
                out.write(new byte[padding]);
            }
        }
    }

    private static int sectorsFor(RawChunk chunk) {
        // Covers the 4-byte length, the version byte and the payload. For example, a 4091-byte
        // payload fits 1 sector, but 4092 needs 2.
        int total = Integer.BYTES + 1 + chunk.payload().length;
        return (total + RegionFileReader.SECTOR_BYTES - 1) / RegionFileReader.SECTOR_BYTES;
    }
}
