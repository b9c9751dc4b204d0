package dev.jan.gdrivebackup.backup;

/**
 * Rate limits data as it is produced.
 */
final class Throttle {
    private final long bytesPerSecond;
    private final long start = System.nanoTime();
    private long consumed;

    Throttle(int mibPerSecond) {
        // The 1024L makes the product long. A value of 0 or below disables throttling.
        this.bytesPerSecond = mibPerSecond * 1024L * 1024L;
    }

    boolean isEnabled() {
        return bytesPerSecond > 0;
    }

    /**
     * Accounts for bytes that were just handled, sleeping long enough that the
     * average rate stays at or below the limit.
     */
    void acquire(long bytes) throws InterruptedException {
        if (!isEnabled()) {
            return;
        }
        consumed += bytes;
        // whole seconds and remainder apart, so large totals do not overflow
        long expectedNanos = consumed / bytesPerSecond * 1_000_000_000L
                + consumed % bytesPerSecond * 1_000_000_000L / bytesPerSecond;
        long aheadNanos = expectedNanos - (System.nanoTime() - start);
        // A lead under 1 ms is not slept. The total is cumulative, so later calls make up for it.
        if (aheadNanos > 1_000_000) {
            // Splits the lead into whole milliseconds and a nanosecond remainder in 0..999999, the
            // form Thread.sleep accepts.
            Thread.sleep(aheadNanos / 1_000_000, (int) (aheadNanos % 1_000_000));
        }
    }
}
