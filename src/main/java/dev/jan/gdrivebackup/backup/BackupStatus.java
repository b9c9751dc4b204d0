/*
 * Holds the current backup phase and a byte counter so that other threads can read progress. A
 * backup calls start once, then enter for each phase with that phase's byte total, advance as
 * bytes are processed, and reset at the end, while percent turns done and total into a share.
 */
package dev.jan.gdrivebackup.backup;

import java.time.Instant;

/**
 * What the current backup is doing right now, read from other threads.
 */
public final class BackupStatus {

    public enum Phase {
        IDLE("idle"),
        PREPARING("preparing"),
        SAVING("saving world"),
        COPYING("copying"),
        PRUNING("pruning chunks"),
        VERIFYING("verifying chunks"),
        ARCHIVING("compressing"),
        UPLOADING("uploading"),
        CLEANUP("cleaning up");

        private final String label;

        Phase(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private volatile Phase phase = Phase.IDLE;
    private volatile long done;
    private volatile long total;
    private volatile Instant startedAt;

    void start() {
        startedAt = Instant.now();
        enter(Phase.PREPARING, 0);
    }

    void enter(Phase phase, long total) {
        this.phase = phase;
        this.total = total;
        // Each phase counts its bytes from zero.
        this.done = 0;
    }

    void advance(long amount) {
        done += amount;
    }

    void reset() {
        enter(Phase.IDLE, 0);
        startedAt = null;
    }

    public Phase phase() {
        return phase;
    }

    public Instant startedAt() {
        return startedAt;
    }

    /** 0..100, or -1 when the phase has no byte counter */
    public int percent() {
        // Total is read once, so a concurrent enter cannot change it between the check and the
        // division.
        long t = total;
        // For example, 50 of 200 bytes gives 25, a done past total is capped at 100, and SAVING,
        // entered with total 0, gives -1.
        return t <= 0 ? -1 : (int) Math.min(100, done * 100 / t);
    }
}
