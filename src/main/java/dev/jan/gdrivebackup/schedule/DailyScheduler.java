package dev.jan.gdrivebackup.schedule;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.config.ConfigKeys;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task at fixed times of the day in a given time zone. After every
 * execution the next one is scheduled, so {@code DST} changes are handled by
 * the next calculation.
 * <p>
 * Times in target zones that no longer exist on a given day (spring forward)
 * are computed with Java's default "later offset" rule: the execution takes
 * place one hour later in local time.
 */
public final class DailyScheduler implements AutoCloseable {

    /**
     * A single thread means executions never overlap. Daemon status keeps it from blocking JVM
     * exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GDriveBackup-Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable task;
    /**
     * Volatile because nextRun reads these without the lock, from any thread.
     */
    private volatile List<LocalTime> times = List.of();
    private volatile ZoneId zone = ZoneId.systemDefault();
    private ScheduledFuture<?> next;

    public DailyScheduler(Runnable task) {
        this.task = task;
    }

    /** Parses configured times, invalid ones are skipped with a warning. */
    public static List<LocalTime> parseTimes(List<String> values) {
        List<LocalTime> parsed = new ArrayList<>();
        for (String value : values) {
            try {
                parsed.add(LocalTime.parse(value.trim(), ConfigKeys.TIME_INPUT));
            } catch (DateTimeParseException e) {
                GDriveBackupMod.LOGGER.warn("Ignoring invalid schedule time \"{}\", expected HH:mm", value);
            }
        }
        // Duplicates collapse, so the same time listed twice runs once.
        return parsed.stream().distinct().sorted().toList();
    }

    /** Parses a zone id, unknown ones fall back to the system zone. */
    public static ZoneId parseZone(String id) {
        if (id == null || id.isBlank()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(id.trim());
        } catch (DateTimeException e) {
            GDriveBackupMod.LOGGER.warn("Unknown time zone \"{}\", using {}", id, ZoneId.systemDefault());
            return ZoneId.systemDefault();
        }
    }

    /** Sets the schedule and (re-)arms the next execution. Empty times disable scheduling. */
    public synchronized void reschedule(List<LocalTime> times, ZoneId zone) {
        // Copied, so later changes to the caller's list have no effect.
        this.times = List.copyOf(times);
        this.zone = zone;
        scheduleNext(null);
    }

    /** Runs the task once after the given delay, independent of the schedule. */
    public void runOnceAfter(Duration delay) {
        // This execution is not stored in next, so reschedule never cancels it.
        executor.schedule(this::fire, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** The next scheduled execution, if any time is configured. */
    public Optional<ZonedDateTime> nextRun() {
        return nextAfter(ZonedDateTime.now(zone), times);
    }

    /** The most recent scheduled time at or before {@code now}. */
    public static Optional<ZonedDateTime> previousRun(ZonedDateTime now, List<LocalTime> times) {
        Optional<ZonedDateTime> latest = Optional.empty();
        // Candidates are today and the two previous days. Empty times give an empty result.
        for (int dayOffset = -2; dayOffset <= 0; dayOffset++) {
            for (LocalTime time : times) {
                ZonedDateTime candidate = now.toLocalDate().plusDays(dayOffset).atTime(time)
                        .atZone(now.getZone());
                // Inclusive, so a time equal to now counts as the previous run.
                if (!candidate.isAfter(now) && (latest.isEmpty() || candidate.isAfter(latest.get()))) {
                    latest = Optional.of(candidate);
                }
            }
        }
        return latest;
    }

    /** The next time (strictly after {@code now}) to run for the given times and zone. */
    static Optional<ZonedDateTime> nextAfter(ZonedDateTime now, List<LocalTime> times) {
        Optional<ZonedDateTime> earliest = Optional.empty();
        // Today and tomorrow are enough because every time repeats daily. The check is strictly
        // after, so with 03:00 configured and now at exactly 03:00, the result is tomorrow 03:00.
        for (int dayOffset = 0; dayOffset <= 1; dayOffset++) {
            for (LocalTime time : times) {
                ZonedDateTime candidate = now.toLocalDate().plusDays(dayOffset).atTime(time)
                        .atZone(now.getZone());
                if (candidate.isAfter(now) && (earliest.isEmpty() || candidate.isBefore(earliest.get()))) {
                    earliest = Optional.of(candidate);
                }
            }
        }
        return earliest;
    }

    private synchronized void scheduleNext(ZonedDateTime fired) {
        // False lets an execution already in progress finish, including the one that is calling
        // this method.
        if (next != null) {
            next.cancel(false);
            next = null;
        }
        // The target that just fired counts as past even when the timer woke a little before it,
        // so it never runs twice.
        ZonedDateTime now = ZonedDateTime.now(zone);
        Optional<ZonedDateTime> at = nextAfter(
                fired != null && fired.isAfter(now) ? fired.withZoneSameInstant(zone) : now, times);
        if (at.isEmpty()) {
            return;
        }
        // Clamped at 0 so a target that has already passed runs immediately.
        long delay = Math.max(0, Duration.between(Instant.now(), at.get().toInstant()).toMillis());
        // Each execution arms the next one, so every target is recomputed in the zone at that
        // moment.
        next = executor.schedule(() -> {
            fire();
            scheduleNext(at.get());
        }, delay, TimeUnit.MILLISECONDS);
        GDriveBackupMod.LOGGER.info("Next scheduled backup: {}", at.get());
    }

    private void fire() {
        // Catching here keeps the thread alive and lets scheduleNext rearm after a failing task.
        try {
            task.run();
        } catch (RuntimeException e) {
            GDriveBackupMod.LOGGER.error("Scheduled backup could not be started", e);
        }
    }

    @Override
    public void close() {
        // Interrupts a running task and drops all pending ones, including catch-up runs.
        executor.shutdownNow();
    }
}
