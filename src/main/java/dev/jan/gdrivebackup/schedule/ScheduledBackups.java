/*
 * Decides when scheduled backups run and in which mode. Configuration and mod state are fetched
 * through suppliers on every use, so apply and each run see the current settings. start arms the
 * daily scheduler through apply, then may queue one delayed catch-up run when the latest scheduled
 * slot has no success recorded at or after it. Each firing goes through runScheduled, which may
 * skip for inactivity, picks FULL or PRUNED with modeFor and hands off to the manager, warning
 * when start returns false.
 */
package dev.jan.gdrivebackup.schedule;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.backup.BackupListener;
import dev.jan.gdrivebackup.backup.BackupManager;
import dev.jan.gdrivebackup.backup.BackupMode;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.ModState;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Daily schedule, the activity gate (skip if nobody was online) and the
 * catch-up run after downtime.
 */
public final class ScheduledBackups implements AutoCloseable {

    private final BackupManager manager;
    private final Supplier<BackupConfig> config;
    private final Supplier<ModState> state;
    private final Supplier<BackupListener> listener;
    private final BiConsumer<String, String> warn;
    private final DailyScheduler scheduler;
    /**
     * Starts true so the first scheduled run after startup is not skipped for inactivity;
     * onBackupStarted resets it to the current online state and onPlayerActivity sets it again.
     */
    private final AtomicBoolean playersSeen = new AtomicBoolean(true);

    public ScheduledBackups(BackupManager manager, Supplier<BackupConfig> config, Supplier<ModState> state,
            Supplier<BackupListener> listener, BiConsumer<String, String> warn) {
        // Nothing is scheduled here; the timer is only armed by start or apply, and runScheduled
        // reads the other fields only when it fires.
        this.scheduler = new DailyScheduler(this::runScheduled);
        this.manager = manager;
        this.config = config;
        this.state = state;
        this.listener = listener;
        this.warn = warn;
    }

    /** Arms the scheduler and runs one backup when one was missed during downtime. */
    public void start() {
        apply();
        BackupConfig.Schedule cfg = config.get().schedule;
        if (!cfg.enabled || !cfg.catchUpOnStartup) {
            return;
        }
        ZoneId zone = zone();
        Optional<ZonedDateTime> missed = DailyScheduler.previousRun(
                ZonedDateTime.now(zone), DailyScheduler.parseTimes(cfg.times));
        String last = state.get().lastSuccess;
        // Example: slot 03:00 today, last success yesterday at 03:05, which is before the slot, so
        // a catch-up is queued; a success at 03:10 today suppresses it. previousRun only looks
        // back two days.
        if (missed.isEmpty() || (last != null && !Instant.parse(last).isBefore(missed.get().toInstant()))) {
            return;
        }
        GDriveBackupMod.LOGGER.info("The backup scheduled for {} was missed, running one in {} minutes",
                missed.get(), cfg.catchUpDelayMinutes);
        // The catch-up still goes through runScheduled, so the player gate and mode choice apply,
        // but it does not move the regular daily timer.
        scheduler.runOnceAfter(Duration.ofMinutes(cfg.catchUpDelayMinutes));
    }

    /** Re-reads the schedule from the configuration. */
    public void apply() {
        BackupConfig.Schedule cfg = config.get().schedule;
        // An empty list gives no next run, so reschedule cancels any pending timer and leaves
        // scheduling off.
        List<LocalTime> times = cfg.enabled ? DailyScheduler.parseTimes(cfg.times) : List.of();
        scheduler.reschedule(times, zone());
    }

    public ZoneId zone() {
        // A blank or unknown zone id falls back to the system default zone.
        return DailyScheduler.parseZone(config.get().schedule.zone);
    }

    /** Next scheduled backup, if scheduling is enabled. */
    public Optional<ZonedDateTime> nextRun() {
        return scheduler.nextRun();
    }

    /** Records that a player was online, used for skip-if-no-players. */
    public void onPlayerActivity() {
        playersSeen.set(true);
    }

    /** @param playersOnline whether someone is online right now */
    public void onBackupStarted(boolean playersOnline) {
        playersSeen.set(playersOnline);
    }

    private void runScheduled() {
        BackupConfig cfg = config.get();
        if (cfg.schedule.skipIfNoPlayersSinceLast && !playersSeen.get()) {
            GDriveBackupMod.LOGGER.info("Skipping scheduled backup, nobody was online since the last one");
            return;
        }
        // The weekday check in modeFor uses the configured zone, not the server's default.
        BackupMode mode = modeFor(cfg, ZonedDateTime.now(zone()), state.get().lastFullSuccess);
        if (!manager.start(mode, listener.get())) {
            GDriveBackupMod.LOGGER.warn("Skipping scheduled backup, the previous one is still running");
            warn.accept("Scheduled backup skipped", "The previous backup was still running.");
        }
    }

    /**
     * Pruned mode when configured, except on the full backup weekday, when no full
     * backup has succeeded yet, or when {@code maxDaysBetweenFull} days (less an hour)
     * have passed since the last one.
     */
    static BackupMode modeFor(BackupConfig cfg, ZonedDateTime now, String lastFullSuccess) {
        if (!cfg.prune.enabled || !"pruned".equalsIgnoreCase(cfg.schedule.mode)) {
            return BackupMode.FULL;
        }
        String weekday = cfg.schedule.fullBackupWeekday;
        if (weekday != null && !weekday.isBlank()) {
            try {
                // valueOf expects an English day name such as SUNDAY; an unknown name is logged
                // and the day-count check below still decides.
                if (now.getDayOfWeek() == DayOfWeek.valueOf(weekday.trim().toUpperCase(Locale.ROOT))) {
                    return BackupMode.FULL;
                }
            } catch (IllegalArgumentException e) {
                GDriveBackupMod.LOGGER.warn("Unknown schedule.fullBackupWeekday \"{}\"", weekday);
            }
        }
        if (cfg.schedule.maxDaysBetweenFull > 0) {
            if (lastFullSuccess == null) {
                return BackupMode.FULL;
            }
            Instant last = Instant.parse(lastFullSuccess);
            // Example: maxDaysBetweenFull 7 and last full 6 days 23.5 hours ago gives 6d23.5h, at
            // least 6d23h, so FULL; the hour of slack covers a daily slot firing slightly before
            // the exact anniversary.
            if (Duration.between(last, now.toInstant())
                    .compareTo(Duration.ofDays(cfg.schedule.maxDaysBetweenFull).minusHours(1)) >= 0) {
                return BackupMode.FULL;
            }
        }
        return BackupMode.PRUNED;
    }

    @Override
    public void close() {
        scheduler.close();
    }
}
