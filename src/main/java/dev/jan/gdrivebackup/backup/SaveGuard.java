package dev.jan.gdrivebackup.backup;

import dev.jan.gdrivebackup.GDriveBackupMod;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps the world off the disk for the duration of a backup.
 * <p>
 * Engaging turns off saving for all levels and saves everything once;
 * releasing restores each level's previous setting. Both run on the server
 * thread.
 */
public final class SaveGuard {
    /**
     * PENDING moves to ENGAGED when the server task starts. It moves to CANCELLED when the waiting
     * side gives up or the task refuses first. Whoever wins the compareAndSet decides whether any
     * level is touched.
     */
    private static final int PENDING = 0;
    private static final int ENGAGED = 1;
    private static final int CANCELLED = 2;
    private final MinecraftServer server;
    private final Cancellation cancellation;
    /**
     * Filled only on the server thread. It stays empty when the guard never engaged, and then
     * restoring changes nothing.
     */
    private final Map<ServerLevel, Boolean> previous = new IdentityHashMap<>();
    private final AtomicInteger state = new AtomicInteger(PENDING);
    private final AtomicBoolean released = new AtomicBoolean();

    private SaveGuard(MinecraftServer server, Cancellation cancellation) {
        this.server = server;
        this.cancellation = cancellation;
    }

    /**
     * Pauses saving and saves the world, waiting up to {@code timeout} for the
     * server thread to pick up the task.
     */
    public static SaveGuard engage(MinecraftServer server, Duration timeout, Cancellation cancellation)
        throws BackupException {
        SaveGuard guard = new SaveGuard(server, cancellation);
        CompletableFuture<Void> task = server.submit(guard::engageOnServerThread);
        try {
            task.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return guard;
        } catch (TimeoutException e) {
            // This succeeds only if the server task has not started yet. When it does run later,
            // it returns without touching any level.
            if (guard.state.compareAndSet(PENDING, CANCELLED)) {
                throw new BackupException("Server thread did not respond within " + timeout.toSeconds() + "s");
            }
            // the task already started, so wait for it to finish
            try {
                // Saving is already paused, so the wait has no time limit. Returning early would
                // leave the world unsaved with noSave still set.
                task.get();
                return guard;
            } catch (InterruptedException | ExecutionException inner) {
                guard.release();
                throw new BackupException("Saving the world failed", inner);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Same race as the timeout, but an interrupted thread cannot keep waiting, so a
            // started task is undone instead.
            guard.cancelOrRelease();
            throw new BackupException("Interrupted while saving the world", e);
        } catch (ExecutionException e) {
            // No release here: a failing task has either restored saving itself or never changed
            // it.
            throw new BackupException("Saving the world failed", e.getCause());
        }
    }

    private void engageOnServerThread() {
        if (cancellation.isCancelled() || !server.isRunning()) {
            state.compareAndSet(PENDING, CANCELLED);
            throw new IllegalStateException("Backup was cancelled or the server is stopping");
        }
        // The waiting thread may have given up already; then nothing is touched.
        if (!state.compareAndSet(PENDING, ENGAGED)) {
            return;
        }
        try {
            for (ServerLevel level : server.getAllLevels()) {
                // Each level's own setting is recorded, so release returns levels that were
                // already noSave to true and does not blanket-enable them.
                previous.put(level, level.noSave);
                level.noSave = true;
            }
            if (!server.saveEverything(true, true, true)) {
                throw new IllegalStateException("No levels were saved");
            }
        } catch (RuntimeException e) {
            restoreOnServerThread();
            // Marks the guard released so a later release() from the caller does not restore
            // again.
            released.set(true);
            throw e;
        }
    }

    /** Cancels the task if it has not started yet, otherwise restores saving. */
    private void cancelOrRelease() {
        if (!state.compareAndSet(PENDING, CANCELLED)) {
            release();
        }
    }

    /** Resumes saving. Idempotent. */
    public void release() {
        // Only the first caller restores. Any later call is a no-op.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        if (server.isSameThread()) {
            restoreOnServerThread();
        } else {
            // noSave is changed only on the server thread. From another thread the restore is
            // queued and may run after this method returns.
            server.execute(this::restoreOnServerThread);
        }
    }

    public boolean isReleased() {
        return released.get();
    }

    private void restoreOnServerThread() {
        previous.forEach((level, noSave) -> level.noSave = noSave);
        GDriveBackupMod.LOGGER.info("World saving restored");
    }
}
