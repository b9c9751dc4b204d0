package dev.jan.gdrivebackup.region;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Read-only access to a single Anvil region file ({@code r.x.z.mca}).
 * <p>
 * All NBT deserialisation here goes through Minecraft's own
 * {@link RegionFileVersion#wrap} and {@link NbtIo#read} with an unlimited
 * {@link NbtAccounter}, so chunks are read exactly as they are stored on
 * disk.
 * <p>
 * Reading is done through a {@link FileChannel} with absolute reads, so the
 * class never depends on a single file position.
 */
public final class RegionFileReader implements AutoCloseable {

    /**
     * Region files are addressed in 4096-byte sectors. The first two sectors hold the offset table
     * and the timestamp table.
     */
    public static final int SECTOR_BYTES = 4096;
    public static final int CHUNKS_PER_REGION = 1024;
    /** High bit of the version byte: the chunk payload lives in a {@code .mcc} file. */
    public static final int EXTERNAL_FLAG = 0x80;

    private static final Pattern NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private final Path path;
    private final FileChannel channel;
    private final int regionX;
    private final int regionZ;
    private final int[] offsets = new int[CHUNKS_PER_REGION];
    private final int[] timestamps = new int[CHUNKS_PER_REGION];
    private final long fileSectors;

    public RegionFileReader(Path path) throws IOException {
        Matcher matcher = NAME.matcher(path.getFileName().toString());
        if (!matcher.matches()) {
            throw new IOException("Not a region file name: " + path.getFileName());
        }
        this.path = path;
        this.regionX = Integer.parseInt(matcher.group(1));
        this.regionZ = Integer.parseInt(matcher.group(2));
        this.channel = FileChannel.open(path, StandardOpenOption.READ);
        long size = channel.size();
        // Rounded up, so a partial last sector still counts. For example, 8193 bytes gives 3
        // sectors.
        this.fileSectors = (size + SECTOR_BYTES - 1) / SECTOR_BYTES;
        // An empty file leaves every offset at 0, so chunks() returns an empty list.
        if (size == 0) {
            return; // empty region, no chunks
        }
        // The constructor throws here, so no caller ever gets an object to close. The channel has
        // to be closed on this path.
        if (size < SECTOR_BYTES * 2L) {
            channel.close();
            throw new IOException("Region header truncated (" + size + " bytes): " + path);
        }
        ByteBuffer header = ByteBuffer.allocate(SECTOR_BYTES * 2);
        readFully(header, 0);
        header.flip();
        // ByteBuffer defaults to big-endian, which is the byte order of the region header.
        header.asIntBuffer().get(offsets);
        // asIntBuffer starts at the current position, so this view begins at the timestamp table.
        header.position(SECTOR_BYTES);
        header.asIntBuffer().get(timestamps);
    }

    public static boolean isRegionFileName(String fileName) {
        return NAME.matcher(fileName).matches();
    }

    public Path path() {
        return path;
    }

    public int regionX() {
        return regionX;
    }

    public int regionZ() {
        return regionZ;
    }

    /** All chunks present in the region header. */
    public List<ChunkSlot> chunks() {
        List<ChunkSlot> result = new ArrayList<>();
        for (int i = 0; i < CHUNKS_PER_REGION; i++) {
            if (offsets[i] == 0) {
                continue;
            }
            // Slot i holds local x = i & 31 and z = i >> 5. For example, i = 33 in region (-1, 0)
            // gives chunk (-31, 1).
            result.add(new ChunkSlot(i,
                    regionX * 32 + (i & 31),
                    regionZ * 32 + (i >> 5),
                    timestamps[i]));
        }
        return result;
    }

    /** Reads the raw, still compressed payload of a chunk slot. */
    public RawChunk readRaw(ChunkSlot slot) throws IOException {
        int offset = offsets[slot.index()];
        // The top 24 bits are the start sector and the low byte is the sector count. For example,
        // 0x00000302 means sector 3, 2 sectors long.
        int sector = offset >>> 8;
        int sectorCount = offset & 0xFF;
        // Sectors 0 and 1 are the header. The range must also end within the file's rounded-up
        // sector count.
        if (sector < 2 || sectorCount == 0 || sector + sectorCount > fileSectors) {
            throw new IOException("Invalid sector range " + sector + "+" + sectorCount
                    + " for " + slot + " in " + path);
        }
        ByteBuffer head = ByteBuffer.allocate(Integer.BYTES + 1);
        readFully(head, sector * (long) SECTOR_BYTES);
        head.flip();
        int length = head.getInt();
        byte version = head.get();
        // The length counts the version byte plus the payload, not the 4-byte length field itself.
        // Together they must fit in the allocated sectors.
        if (length <= 0 || length + (long) Integer.BYTES > sectorCount * (long) SECTOR_BYTES) {
            throw new IOException("Invalid chunk length " + length + " for " + slot + " in " + path);
        }
        // One byte less than length, because the version byte has already been read.
        ByteBuffer payload = ByteBuffer.allocate(length - 1);
        readFully(payload, sector * (long) SECTOR_BYTES + Integer.BYTES + 1);
        return new RawChunk(slot, version, payload.array());
    }

    /**
     * Deserialises a chunk into an NBT compound, exactly as Minecraft does
     * when loading a world. Resolves oversized (external) chunks as well.
     */
    public CompoundTag readTag(ChunkSlot slot) throws IOException {
        RawChunk raw = readRaw(slot);
        // Strips EXTERNAL_FLAG and keeps only the compression id.
        int versionId = raw.version & 0x7F;
        RegionFileVersion version = RegionFileVersion.fromId(versionId);
        if (version == null || version == RegionFileVersion.VERSION_CUSTOM) {
            throw new IOException("Unsupported chunk compression " + versionId + " for " + slot + " in " + path);
        }
        InputStream compressed;
        if (raw.isExternal()) {
            compressed = Files.newInputStream(externalChunkPath(slot));
        } else {
            compressed = new ByteArrayInputStream(raw.payload);
        }
        try (compressed; DataInputStream in = new DataInputStream(version.wrap(compressed))) {
            return NbtIo.read(in, NbtAccounter.unlimitedHeap());
        } catch (RuntimeException e) {
            // corrupted NBT (e.g. an unexpectedly deep structure) -> plain IOException
            throw new IOException("Corrupt chunk " + slot + " in " + path + ": " + e, e);
        }
    }

    /** Path of the {@code .mcc} file holding an oversized chunk. */
    public Path externalChunkPath(ChunkSlot slot) {
        return path.resolveSibling("c." + slot.chunkX() + "." + slot.chunkZ() + ".mcc");
    }

    /**
     * FileChannel.read may return fewer bytes than requested, so this loops until the buffer is
     * full. A return of -1 means end of file.
     */
    private void readFully(ByteBuffer buffer, long position) throws IOException {
        long pos = position;
        while (buffer.hasRemaining()) {
            // Absolute reads leave the channel's own position untouched.
            int read = channel.read(buffer, pos);
            if (read < 0) {
                throw new IOException("Unexpected end of file at " + pos + " in " + path);
            }
            pos += read;
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /** One chunk entry in a region header. */
    public record ChunkSlot(int index, int chunkX, int chunkZ, int timestamp) {
        @Override
        public String toString() {
            return "chunk[" + chunkX + ", " + chunkZ + "]";
        }
    }

    /** A chunk payload exactly as stored on disk, still compressed. */
    public record RawChunk(ChunkSlot slot, byte version, byte[] payload) {
        public boolean isExternal() {
            return (version & EXTERNAL_FLAG) != 0;
        }
    }
}
