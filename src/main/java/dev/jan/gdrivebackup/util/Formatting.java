package dev.jan.gdrivebackup.util;

import java.time.Duration;
import java.util.Locale;

/** Sizes and durations as short text for chat, the log and Discord. */
public final class Formatting {

    private static final String[] UNITS = {"KiB", "MiB", "GiB"};

    private Formatting() {
    }

    /** For example 512 B, 1.5 KiB, 3.0 MiB or 12.4 GiB. */
    public static String bytes(long bytes) {
        if (Math.abs(bytes) < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = -1;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    /** For example 1h 02m, 3m 05s or 42s. */
    public static String duration(Duration duration) {
        long seconds = Math.max(0, duration.toSeconds());
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%dh %02dm", seconds / 3600, seconds % 3600 / 60);
        }
        if (seconds >= 60) {
            return String.format(Locale.ROOT, "%dm %02ds", seconds / 60, seconds % 60);
        }
        return seconds + "s";
    }
}
