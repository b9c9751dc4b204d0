/*
 * Checks ScheduledBackups.modeFor, which picks full or pruned for a scheduled run from the config,
 * the run's time and the last full backup's instant. Also checks DailyScheduler's previousRun and
 * nextAfter and its live timer. Fixed times are Berlin wall-clock times, so the DST case is
 * deterministic.
 */
package dev.jan.gdrivebackup.schedule;

import static dev.jan.gdrivebackup.backup.BackupMode.FULL;
import static dev.jan.gdrivebackup.backup.BackupMode.PRUNED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.jan.gdrivebackup.config.BackupConfig;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The schedule's rules: which mode a scheduled backup takes, and the missed and next scheduled times. */
class ScheduleTest {

    @Test
    void scheduledBackupIsFullOnTheWeekdayAfterTheIntervalOrBeforeAnyFullOneElseAsConfigured() {
        BackupConfig c = new BackupConfig();
        ZonedDateTime wednesday = at("2026-12-16T02:00");
        // Wednesday 16 December 2026, 02:00: the default config keeps a full backup 166 hours old
        // as pruned, but one 167 hours old becomes full.
        assertEquals(PRUNED, ScheduledBackups.modeFor(c, wednesday, ago(wednesday, 6 * 24 + 22)));
        assertEquals(FULL, ScheduledBackups.modeFor(c, wednesday, ago(wednesday, 6 * 24 + 23)));
        assertEquals(FULL, ScheduledBackups.modeFor(c, wednesday, null));
        // Sunday the 20th is full under the defaults even though the last full ran four days
        // earlier.
        assertEquals(FULL, ScheduledBackups.modeFor(c, at("2026-12-20T02:00"), ago(wednesday, 1)));
        c.schedule.fullBackupWeekday = "wednesday";
        assertEquals(FULL, ScheduledBackups.modeFor(c, wednesday, ago(wednesday, 1)));
        c.schedule.fullBackupWeekday = "someday";
        // With an unknown weekday and 0 days between fulls, not even a missing previous full
        // forces FULL.
        c.schedule.maxDaysBetweenFull = 0;
        assertEquals(PRUNED, ScheduledBackups.modeFor(c, wednesday, null));
        c.schedule.mode = "full";
        assertEquals(FULL, ScheduledBackups.modeFor(c, wednesday, null));
        c.schedule.mode = "pruned";
        // Pruned mode with pruning disabled falls back to FULL.
        c.prune.enabled = false;
        assertEquals(FULL, ScheduledBackups.modeFor(c, wednesday, null));
    }

    @Test
    void missedRunIsTheLatestTimeAtOrBeforeNowAndNextRunTheFirstAfterIt() {
        // Given unsorted; the results below pick by time, not by list order.
        List<LocalTime> times = List.of(LocalTime.of(14, 0), LocalTime.of(2, 0));
        assertEquals(Optional.of(at("2026-12-15T14:00")), DailyScheduler.previousRun(at("2026-12-16T01:00"), times));
        // A time equal to now counts as missed, while nextAfter below skips it and goes on to
        // tomorrow's 02:00.
        assertEquals(Optional.of(at("2026-12-16T14:00")), DailyScheduler.previousRun(at("2026-12-16T14:00"), times));
        assertEquals(Optional.of(at("2026-12-16T14:00")), DailyScheduler.nextAfter(at("2026-12-16T10:00"), times));
        assertEquals(Optional.of(at("2026-12-17T02:00")), DailyScheduler.nextAfter(at("2026-12-16T14:00"), times));
        // 02:30 does not exist on the day clocks go forward: the run is an hour later
        assertEquals(Optional.of(ZonedDateTime.parse("2026-03-29T03:30+02:00[Europe/Berlin]")),
                DailyScheduler.nextAfter(at("2026-03-29T01:00"), List.of(LocalTime.of(2, 30))));
        assertEquals(Optional.empty(), DailyScheduler.previousRun(at("2026-12-16T01:00"), List.of()));
        assertEquals(Optional.empty(), DailyScheduler.nextAfter(at("2026-12-16T01:00"), List.of()));
    }

    @Test
    void aScheduledTimeRunsOnceEvenWhenTheTimerWakesJustBeforeIt() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        try (DailyScheduler scheduler = new DailyScheduler(runs::incrementAndGet)) {
            ZoneId zone = ZoneId.systemDefault();
            // One time one second ahead; the 2 s sleep spans it, and close stops the timer before
            // the count is read.
            scheduler.reschedule(List.of(LocalTime.now(zone).plusSeconds(1)), zone);
            Thread.sleep(2000);
        }
        assertEquals(1, runs.get());
    }

    private static ZonedDateTime at(String local) {
        return LocalDateTime.parse(local).atZone(ZoneId.of("Europe/Berlin"));
    }

    /**
     * modeFor takes the last full as an ISO-8601 instant string, as Instant.toString writes it.
     */
    private static String ago(ZonedDateTime time, int hours) {
        return time.minusHours(hours).toInstant().toString();
    }
}
