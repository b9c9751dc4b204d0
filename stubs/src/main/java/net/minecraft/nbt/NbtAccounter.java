// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.nbt;

/** Limits how deeply NBT may nest while it is read; the heap itself is not limited. */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private int depth;

    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }

    void pushDepth() {
        if (++depth > MAX_DEPTH) {
            throw new IllegalStateException("NBT nested deeper than " + MAX_DEPTH);
        }
    }

    void popDepth() {
        depth--;
    }
}
