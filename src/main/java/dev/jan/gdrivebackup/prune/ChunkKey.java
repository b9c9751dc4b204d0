package dev.jan.gdrivebackup.prune;

/**
 * One chunk column as a single long: x in the high half, z in the low half. modified-chunks.bin
 * stores these.
 */
public final class ChunkKey {

    private ChunkKey() {
    }

    public static long of(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public static int x(long key) {
        return (int) (key >> 32);
    }

    public static int z(long key) {
        return (int) key;
    }
}
