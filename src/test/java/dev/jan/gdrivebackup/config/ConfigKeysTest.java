/*
 * Checks ConfigKeys parsing and display and BackupConfig.sanitize() without a server. Each CSV row
 * pairs a key and typed text with either the stored value as display() shows it or "! " and the
 * rejection message. sanitized() sets every numeric field to one value and returns the clamped
 * results in a fixed order, and a second check nulls every section and list to see sanitize()
 * rebuild the defaults.
 */
package dev.jan.gdrivebackup.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The parsing and limits behind /gdrive config that its command tests do not reach. */
class ConfigKeysTest {

    /**
     * Rows split on '|'. In the backupName row the single quotes make the typed text two double
     * quotes, which is stored as none.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "schedule.times | NONE | []",
        "schedule.times | 2:05,,3:00 | ! A value is required",
        "schedule.zone | Mars/Olympus | ! Unknown time zone Mars/Olympus",
        "schedule.fullBackupWeekday | monday | MONDAY",
        "schedule.fullBackupWeekday | none | none",
        "schedule.fullBackupWeekday | someday | ! Expected a weekday like SUNDAY, or none",
        "schedule.mode | FULL | full",
        "schedule.mode | none | ! A value is required",
        "schedule.mode | weekly | ! Expected one of pruned, full",
        "verifyChunks | maybe | ! Expected true or false",
        "backupName | '\"\"' | none",
        "discord.webhookUrl | https://example.com/hook | ! Expected a Discord webhook URL (https://discord.com/api/webhooks/...)",
    })
    void typedValueIsStoredInItsFormOrRejectedWithTheReason(String key, String typed, String shown) {
        ConfigKeys.Key k = ConfigKeys.find(key).orElseThrow();
        BackupConfig config = new BackupConfig();
        try {
            // The catch covers IllegalArgumentException thrown by either parse or set.
            k.set(config, ConfigKeys.parse(k, typed));
            assertEquals(shown, k.display(config));
        } catch (IllegalArgumentException e) {
            assertEquals(shown, "! " + e.getMessage());
        }
    }

    @Test
    void sanitizeKeepsNumbersInTheirLimitsAndFillsMissingLists() {
        int cpus = Runtime.getRuntime().availableProcessors();
        // At -1 each number is raised to its lower limit, for example keepLocal to 1 and
        // minFreeSpaceMiB to 256, and the null lists become empty.
        assertEquals(List.of(1, 256L, 0, 1, 0, 1, 0, 0L, 0, 1, 1, 1, 0, 1, 1, List.of(), List.of()), sanitized(-1));
        // At 999 the capped fields drop to their limits: marginChunks 8, chunkMiB 256, maxRetries
        // 20, level 19 and threads the CPU count.
        assertEquals(List.of(999, 999L, 999, 999, 999, 999, 999, 999L, 8, 999, 999, 256, 20, 19, cpus, List.of(), List.of()),
                sanitized(999));
        BackupConfig c = new BackupConfig();
        // With every section and list null, sanitize must produce the same JSON as fresh defaults
        // whose extraFiles and exclude are empty lists.
        c.schedule = null;
        c.prune = null;
        c.drive = null;
        c.discord = null;
        c.compression = null;
        c.extraFiles = null;
        c.exclude = null;
        c.sanitize();
        BackupConfig defaults = new BackupConfig();
        defaults.extraFiles = new ArrayList<>();
        defaults.exclude = new ArrayList<>();
        assertEquals(JsonStore.GSON.toJson(defaults), JsonStore.GSON.toJson(c));
    }

    private static List<Object> sanitized(int v) {
        BackupConfig c = new BackupConfig();
        // Chained assignments give each numeric field v, widening to long for the long fields.
        c.keepLocal = c.maxDiskMiBps = c.saveOffTimeoutMinutes = c.copyRetries = v;
        c.minFreeSpaceMiB = c.prune.minInhabitedTicks = v;
        c.schedule.catchUpDelayMinutes = c.schedule.maxDaysBetweenFull = c.prune.marginChunks = v;
        c.drive.keepFull = c.drive.keepPruned = c.drive.chunkMiB = c.drive.maxRetries = v;
        c.compression.level = c.compression.threads = v;
        c.schedule.times = null;
        c.prune.alwaysKeep = null;
        c.sanitize();
        return List.of(c.keepLocal, c.minFreeSpaceMiB, c.maxDiskMiBps, c.saveOffTimeoutMinutes, c.copyRetries,
                c.schedule.catchUpDelayMinutes, c.schedule.maxDaysBetweenFull, c.prune.minInhabitedTicks, c.prune.marginChunks,
                c.drive.keepFull, c.drive.keepPruned, c.drive.chunkMiB, c.drive.maxRetries, c.compression.level,
                c.compression.threads, c.schedule.times, c.prune.alwaysKeep);
    }
}
