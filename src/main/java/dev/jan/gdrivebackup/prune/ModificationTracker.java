/*
 * Records, per dimension, the chunks players have touched, so a later prune can keep them, and
 * stores that set in a small binary file. Fabric event callbacks added by register() feed mark(),
 * which turns a block position into a chunk key and adds it while holding this object's lock,
 * setting dirty for each new key. snapshot() hands out deep copies for other threads, load()
 * replaces the in-memory sets from disk, and saveIfDirty() writes a copy to a temp file through
 * the WriteGuard and then moves it over the target.
 */
package dev.jan.gdrivebackup.prune;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.io.WriteGuard;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;

/**
 * Sammelt Chunks, in denen Spieler Blöcke abgebaut oder benutzt, Items benutzt
 * oder mit Entitäten interagiert haben. Diese überleben jeden Prune —
 * unabhängig von der Mindestbelegung.
 */
public final class ModificationTracker {

    /**
     * Header written first by saveIfDirty; load rejects a file whose first two ints differ from
     * MAGIC and VERSION.
     */
    private static final int MAGIC = 0x47444D43; // "GDMC"
    private static final int VERSION = 1;

    private final Path file;
    private final WriteGuard guard;
    /** Berührte Chunks je Dimension. */
    private final Map<String, LongSet> chunks = new HashMap<>();
    /**
     * Volatile because mark reads it outside the lock; disabling stops new marks but keeps what
     * was collected.
     */
    private volatile boolean enabled = true;
    private boolean dirty;

    public ModificationTracker(Path file, WriteGuard guard) {
        this.file = file;
        this.guard = guard;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Hängt die Event-Listener an. */
    public void register() {
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) ->
            mark(level, pos));

        // Each callback returns PASS, so the interaction itself goes on unchanged and marking is
        // only a side effect.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Angeklickter Block und die Nachbarposition auf der getroffenen Seite
            // (z. B. beim Platzieren).
            mark(level, hit.getBlockPos());
            // Also marks the neighbour on the clicked face, e.g. y+1 for the top face; the set
            // drops it when it is the same chunk.
            mark(level, hit.getBlockPos().relative(hit.getDirection()));
            return InteractionResult.PASS;
        });

        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Item use has no target block, so the chunk at the player's position is marked.
            mark(level, player.blockPosition());
            return InteractionResult.PASS;
        });

        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            mark(level, entity.blockPosition());
            return InteractionResult.PASS;
        });

        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            mark(level, entity.blockPosition());
            return InteractionResult.PASS;
        });
    }

    private void mark(Level level, BlockPos pos) {
        // Client-side levels are ignored, so only server world state is recorded.
        if (!enabled || level.isClientSide()) {
            return;
        }
        String dimension = level.dimension().identifier().toString();
        // Arithmetic shift floors to chunk coordinates, negatives included: x=-1 gives chunk -1,
        // x=31 gives chunk 1.
        long key = ChunkKey.of(pos.getX() >> 4, pos.getZ() >> 4);
        synchronized (this) {
            // add returns true only for a key not yet present, so repeated actions in one chunk do
            // not cause another save.
            if (chunks.computeIfAbsent(dimension, d -> new LongOpenHashSet()).add(key)) {
                dirty = true;
            }
        }
    }

    /** Lesekopie; verhindert ConcurrentModificationException. */
    public synchronized Map<String, LongSet> snapshot() {
        Map<String, LongSet> copy = new HashMap<>();
        chunks.forEach((dimension, set) -> copy.put(dimension, new LongOpenHashSet(set)));
        return copy;
    }

    public synchronized void load() throws IOException {
        // Cleared first, so a missing file leaves the tracker empty.
        chunks.clear();
        if (!Files.exists(file)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("Unknown format of " + file);
            }
            // After the header: dimension count, then for each dimension its UTF name, key count
            // and that many longs, the layout saveIfDirty writes.
            int dimensions = in.readInt();
            for (int d = 0; d < dimensions; d++) {
                String dimension = in.readUTF();
                int count = in.readInt();
                LongSet set = new LongOpenHashSet(count);
                for (int i = 0; i < count; i++) {
                    set.add(in.readLong());
                }
                chunks.put(dimension, set);
            }
        }
    }

    /** Schreibt über eine Temp-Datei, sofern sich seit dem letzten Speichern etwas geändert hat. */
    public void saveIfDirty() {
        Map<String, LongSet> copy;
        synchronized (this) {
            if (!dirty) {
                return;
            }
            // The nested synchronized call works because Java monitors are reentrant; clearing
            // dirty with the copy means marks arriving during the write set it again.
            copy = snapshot();
            dirty = false;
        }
        // The target is not touched until the move, so a write that fails midway leaves the
        // earlier file as it was.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            guard.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(guard.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(copy.size());
                for (Map.Entry<String, LongSet> entry : copy.entrySet()) {
                    out.writeUTF(entry.getKey());
                    out.writeInt(entry.getValue().size());
                    for (long key : entry.getValue()) {
                        out.writeLong(key);
                    }
                }
            }
            guard.move(tmp, file);
        } catch (IOException e) {
            // Beim nächsten Aufruf erneut versuchen.
            synchronized (this) {
                // Restores the flag so the next call retries; everything is still in memory.
                dirty = true;
            }
            GDriveBackupMod.LOGGER.error("Could not save {}", file, e);
        }
    }

}
