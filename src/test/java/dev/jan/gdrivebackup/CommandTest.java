/*
 * Runs /gdrive commands on a TestServer, mostly through say, which sends a line and returns the
 * first output matching a regex, and then checks the reply and the JSON written to config.json or
 * permissions.json. The "join", "as" and "tab" commands add players, run a command as one of them
 * and list its completions, and the tests use them to check that each permission node controls
 * what a player sees and may change. edit replaces a config file in a single move while the server
 * runs, to test reloads triggered by hand or by the file watcher. The schedule test restarts the
 * server on the same folder to check what carries over between runs.
 */
package dev.jan.gdrivebackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /gdrive config, area, reload, perm, the schedule and completion. */
class CommandTest {

    /**
     * G matches the reply prefix; P anchors a normal reply at the line start, and F anchors a
     * failure reply, which starts with "! ".
     */
    private static final String G = "\\[GDrive Backup\\] ", P = "^" + G, F = "^! " + G;

    /**
     * A new temp folder per test, so each test's server starts from defaults.
     */
    @TempDir
    Path tmp;

    @Test
    void configSetParsesLimitsSavesAndAppliesASettingAtOnce() throws Exception {
        try (TestServer s = start()) {
            say(s, "gdrive config set keepLocal 5", P + "keepLocal = 5$");
            // 100 is below the allowed minimum, so the value is raised to 256 and both the reply
            // and the saved file show 256.
            say(s, "gdrive config set minFreeSpaceMiB 100", P + "minFreeSpaceMiB was limited to 256$");
            say(s, "gdrive config set keepLocal five", F + "keepLocal: Expected a whole number$");
            say(s, "gdrive config set drive.enabled off", P + "drive.enabled = false$");
            // The new setting applies at once, with no reload needed.
            say(s, "gdrive status", P + "Google Drive: uploads disabled");
            // "2:05" is stored as 02:05, and the reply goes on to print the next run under the new
            // times.
            say(s, "gdrive config set schedule.times 2:05, 14:00", P + "schedule.times = \\[02:05, 14:00\\]$");
            s.await("^ Next scheduled backup: \\d{4}-\\d\\d-\\d\\d (02:05|14:00) ");
            say(s, "gdrive config list schedule",
                    "^ schedule.times \\(suggests /gdrive config set schedule.times \\) = \\[02:05, 14:00\\]$");
            // Every set must already have been written to config.json when the command replies.
            JsonObject c = json(s, "config.json");
            assertEquals(5, c.get("keepLocal").getAsInt());
            assertEquals(256, c.get("minFreeSpaceMiB").getAsLong());
            assertFalse(c.getAsJsonObject("drive").get("enabled").getAsBoolean());
            assertEquals("[\"02:05\",\"14:00\"]", c.getAsJsonObject("schedule").get("times").toString());
        }
    }

    @Test
    void configKeysNeedTheirNodeAndListEditsSayWhatIsWrong() throws Exception {
        try (TestServer s = start()) {
            s.run("join Bob");
            s.run("join Ann");
            s.run("gdrive perm grant Bob gdrivebackup.config");
            s.run("gdrive perm grant Ann gdrivebackup.auth");
            // Each key has its own node: localDir and drive.clientId need auth, keepLocal needs
            // config, and only the config node opens the area branch.
            say(s, "as Bob gdrive config set localDir elsewhere", "^\\[Bob\\] ! " + G + "Changing localDir requires gdrivebackup.auth$");
            say(s, "as Bob gdrive config set keepLocal 4", "^\\[Bob\\] " + G + "keepLocal = 4$");
            say(s, "as Ann gdrive config set keepLocal 6", "^\\[Ann\\] ! " + G + "Changing keepLocal requires gdrivebackup.config$");
            say(s, "as Ann gdrive config set drive.clientId abc", "^\\[Ann\\] " + G + "drive.clientId = abc$");
            say(s, "as Ann gdrive config area", "^\\[Ann\\] ! Unknown or incomplete command");
            // The default list holds session.lock, so the added pattern appears after it.
            say(s, "gdrive config add exclude *.tmp", P + "exclude = \\[session.lock, \\*.tmp\\]$");
            say(s, "gdrive config add exclude *.tmp", F + "exclude already contains \\*.tmp$");
            say(s, "gdrive config remove exclude *.log", F + "exclude does not contain \\*.log$");
            say(s, "gdrive config add keepLocal 2", F + "keepLocal is not a list, use /gdrive config set$");
            // Unlike set, which accepted "2:05", a list entry of "2:5" is refused.
            say(s, "gdrive config add schedule.times 2:5", F + "schedule.times: Expected a time like 02:00$");
            say(s, "gdrive config remove exclude session.lock", P + "exclude = \\[\\*.tmp\\]$");
            // Reset brings back the default list, dropping the added pattern.
            say(s, "gdrive config reset exclude", P + "exclude = \\[session.lock\\]$");
            say(s, "gdrive config get nothing", F + "Unknown option nothing$");
            say(s, "gdrive config list nothing", F + "Unknown section nothing, try one of general, ");
            say(s, "gdrive config get keepLocal", "^ Default: 3, changing it requires gdrivebackup.config$");
        }
    }

    @Test
    void configAreaKeepsNormalisedAreasCountsTheirChunksAndRemovesByNumber() throws Exception {
        try (TestServer s = start()) {
            say(s, "gdrive config area", P + "No always-kept areas");
            // Corners normalised to -1 -1 … 20 16; blocks -1..20 span chunks -1..1 and -1..16 span
            // -1..1, so 3 × 3 = 9 chunks.
            say(s, "gdrive config area add 20 16 -1 -1",
                    P + "Pruned backups now always keep minecraft:overworld from -1 -1 to 20 16 \\(9 chunks\\)$");
            // Blocks -32..-17 and 0..15 each lie within one chunk (-2 and 0), so one chunk.
            say(s, "gdrive config area add -17 15 -32 0 the_nether",
                    P + "Pruned backups now always keep minecraft:the_nether from -32 0 to -17 15 \\(1 chunks\\)$");
            say(s, "gdrive config area list", "^ 2\\. minecraft:the_nether from -32 0 to -17 15$");
            // Only two areas exist, and numbering starts at 1.
            say(s, "gdrive config area remove 3", F + "There is no area 3$");
            say(s, "gdrive config area remove 1", P + "Removed area 1$");
            say(s, "gdrive config list prune", "^ prune.alwaysKeep = 1 area\\(s\\), see /gdrive config area$");
            // After area 1 is removed, only the nether area is saved, with its corners in
            // normalised order.
            assertEquals("[{\"dimension\":\"minecraft:the_nether\",\"fromX\":-32,\"fromZ\":0,\"toX\":-17,\"toZ\":15}]",
                    json(s, "config.json").getAsJsonObject("prune").get("alwaysKeep").toString());
        }
    }

    @Test
    void reloadReadsBothFilesAgainAndKeepsTheSettingsWhenConfigIsBroken() throws Exception {
        try (TestServer s = start()) {
            s.run("join Bob");
            Path config = s.config("config.json");
            // The replace relies on the file being written with "keepLocal": 3 spelled exactly so.
            edit(config, Files.readString(config).replace("\"keepLocal\": 3", "\"keepLocal\": 7"));
            edit(s.config("permissions.json"), "{\"players\": [{\"name\": \"Bob\", \"permissions\": [\"gdrivebackup.backup\"]}]}");
            say(s, "gdrive reload", P + "Configuration reloaded$");
            say(s, "gdrive config get keepLocal", P + "keepLocal = 7$");
            say(s, "as Bob gdrive status", "^\\[Bob\\] " + G + "No backup running$");
            // Cut-off JSON, so the next reload must fail and keep keepLocal at 7.
            edit(config, "{\"keepLocal\": 9,");
            say(s, "gdrive reload", F + "Reload failed, keeping the previous configuration: Invalid JSON in ");
            say(s, "gdrive config get keepLocal", P + "keepLocal = 7$");
        }
    }

    @Test
    void permDecidesWhichBranchesAPlayerMaySeeAndRun() throws Exception {
        try (TestServer s = start()) {
            s.run("join Bob");
            // A player with no node is not shown the /gdrive command at all.
            say(s, "as Bob gdrive status", "^\\[Bob\\] ! Unknown or incomplete command");
            say(s, "gdrive perm grant Bob gdrivebackup.backup", P + "Granted gdrivebackup.backup to Bob$");
            // The backup node opens exactly now, status and list.
            say(s, "as Bob tab gdrive ", "^\\[Bob\\] Completions: now, status, list$");
            say(s, "as Bob gdrive config", "^\\[Bob\\] ! Unknown or incomplete command");
            say(s, "as Bob gdrive now", "^\\[Bob\\] " + G + "Starting pruned backup");
            s.await("^\\[Bob\\] " + G + "Backup world_.*\\.tar\\.zst finished in ");
            say(s, "gdrive perm list", "^ Bob: gdrivebackup.backup$");
            say(s, "gdrive perm revoke Bob gdrivebackup.backup", P + "Revoked gdrivebackup.backup from Bob$");
            say(s, "as Bob tab gdrive ", "^\\[Bob\\] Completions: \\(none\\)$");
            // Removing a player drops their whole entry, which leaves the saved players array
            // empty.
            say(s, "gdrive perm remove Bob", P + "Bob no longer has any /gdrive permission$");
            say(s, "gdrive perm list", P + "No players are listed$");
            assertEquals(0, json(s, "permissions.json").getAsJsonArray("players").size());
        }
    }

    @Test
    void opsPassUntilAllowOpsIsOffAndHandEditsApplyWhileRunning() throws Exception {
        try (TestServer s = start()) {
            s.run("join Olga");
            s.run("op Olga");
            // allowOps is on by default, so an operator passes with no listed node.
            say(s, "as Olga gdrive perm list", "^\\[Olga\\] " + G + "No players are listed$");
            // The entry has a stale name, and the player is matched by the UUID Dave will join
            // with.
            edit(s.config("permissions.json"), "{\"allowOps\": false, \"players\": [{\"name\": \"OldDave\", \"uuid\": \""
                    + offline("Dave") + "\", \"permissions\": [\"gdrivebackup.config\"]}]}");
            // No reload command is sent; the file watcher picks up the edit.
            s.await("permissions.json changed, reloaded it");
            say(s, "as Olga gdrive perm list", "^\\[Olga\\] ! Unknown or incomplete command");
            s.run("join Dave");
            // Joining with the matching UUID updates the stored name from OldDave to Dave.
            assertEquals("Dave", player(s).get("name").getAsString());
            say(s, "as Dave tab gdrive ", "^\\[Dave\\] Completions: status, config, webhook, reload$");
            // A broken edit must keep the last good permissions, so Dave can still run status.
            edit(s.config("permissions.json"), "{\"players\": [");
            s.await("Keeping the previous permissions, permissions.json is broken");
            say(s, "as Dave gdrive status", "^\\[Dave\\] " + G + "No backup running$");
        }
    }

    @Test
    void permGrantsAnUnseenNameUntilTheyJoinAndSaysWhatIsWrong() throws Exception {
        try (TestServer s = start()) {
            // The name is stored with a null UUID until that player joins.
            say(s, "gdrive perm grant Carol gdrivebackup.auth",
                    P + "Granted gdrivebackup.auth to Carol \\(UUID is filled in when they join\\)$");
            assertTrue(player(s).get("uuid").isJsonNull());
            s.run("join Carol");
            assertEquals(offline("Carol"), player(s).get("uuid").getAsString());
            say(s, "as Carol tab gdrive ", "^\\[Carol\\] Completions: status, config, setup, auth$");
            // Node names are matched without regard to case.
            say(s, "gdrive perm grant Carol gdrivebackup.AUTH", F + "Carol already has gdrivebackup.auth$");
            say(s, "gdrive perm grant Carol backup", F + "Unknown permission backup, expected one of "
                    + "gdrivebackup.all, gdrivebackup.backup, gdrivebackup.config, gdrivebackup.auth$");
            say(s, "gdrive perm revoke Carol gdrivebackup.backup", F + "Carol does not have gdrivebackup.backup$");
            say(s, "gdrive perm remove Nobody", F + "Nobody is not listed$");
            // Eve is known to the server but offline when granted, and the grant applies when she
            // joins again.
            s.run("join Eve");
            s.run("leave Eve");
            say(s, "gdrive perm grant Eve gdrivebackup.all", P + "Granted gdrivebackup.all to Eve$");
            s.run("join Eve");
            say(s, "as Eve tab gdrive ", "^\\[Eve\\] Completions: now, status, list, config, setup, auth, webhook, reload, perm$");
        }
    }

    @Test
    void scheduledBackupRunsAtItsTimeInTheScheduleZoneSkipsWhenNobodyWasOnlineAndReachesOnlyPlayersWithANode() throws Exception {
        Path dir = TestServer.folder(tmp);
        try (TestServer s = TestServer.start(dir)) {
            // The first start announces a missed slot, which is why the restart at the end checks
            // that this line no longer appears.
            s.await("The backup scheduled for .* was missed, running one in 5 minutes");
            s.run("gdrive config set schedule.skipIfNoPlayersSinceLast true");
            s.run("gdrive config set schedule.zone Pacific/Kiritimati");
            // This run counts as the last backup for the skip rule, and no player has been online
            // since.
            say(s, "gdrive now", "INFO gdrivebackup - Backup world_.* finished in ");
            // Now plus 63 s, cut to the minute, is always a time 3 to 63 s ahead, e.g. 10:20:58
            // gives 10:22 and 10:20:00 gives 10:21.
            ZonedDateTime first = ZonedDateTime.now(ZoneId.of("Pacific/Kiritimati")).plusSeconds(63);
            DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
            String times = first.format(hhmm) + "," + first.plusMinutes(1).format(hhmm);
            say(s, "gdrive config set schedule.times " + times, "^ Next scheduled backup: \\d{4}-\\d\\d-\\d\\d " + first.format(hhmm) + " ");
            // The first slot is skipped, as nobody joined after the manual backup.
            awaitScheduled(s, "INFO gdrivebackup - Skipping scheduled backup, nobody was online since the last one");
            s.run("join Bob");
            s.run("join Ann");
            s.run("gdrive perm grant Ann gdrivebackup.backup");
            // By the second slot Bob and Ann have joined, so it runs; only Ann, who holds a node,
            // is told.
            awaitScheduled(s, "^\\[Ann\\] " + G + "Backup world_.*-FULL\\.tar\\.zst finished in ");
            assertFalse(s.printed().contains("[Bob]"), s.printed());
        }
        try (TestServer s = TestServer.start(dir)) {
            s.await("GDrive Backup ready");
            // The scheduled run completed before the stop, so the restart has no missed slot to
            // report.
            assertFalse(s.printed().contains("was missed"), s.printed());
        }
    }

    @Test
    void completionOffersTheKeysValuesSectionsPlayersNodesAndAreasTheSourceMayUse() throws Exception {
        try (TestServer s = start()) {
            s.run("join Bob");
            s.run("gdrive perm grant Bob gdrivebackup.config");
            // Carol has never joined but still shows up among the players offered for grant, next
            // to Bob.
            say(s, "gdrive perm grant Carol gdrivebackup.backup", "Granted gdrivebackup.backup to Carol");
            s.run("gdrive config area add 0 0 1 1");
            s.run("gdrive config area add 2 2 3 3");
            List<String> all = words(say(s, "tab gdrive config set ", "^Completions: "));
            List<String> sensitive = List.of("extraFiles", "localDir", "stagingDir", "drive.clientId", "drive.clientSecret",
                    "discord.webhookUrl", "discord.mentionOnFailure");
            assertTrue(all.containsAll(sensitive) && all.contains("keepLocal"), all.toString());
            // Bob holds only the config node, so he gets the same keys in the same order minus the
            // sensitive ones.
            assertEquals(all.stream().filter(k -> !sensitive.contains(k)).toList(),
                    words(say(s, "as Bob tab gdrive config set ", "^\\[Bob\\] Completions: ")));
            say(s, "tab gdrive config set verifyChunks ", "^Completions: true, false$");
            say(s, "tab gdrive config set schedule.mode ", "^Completions: pruned, full$");
            assertEquals(Set.of("general", "compression", "drive", "schedule", "prune", "discord"),
                    Set.copyOf(words(say(s, "tab gdrive config list ", "^Completions: "))));
            say(s, "tab gdrive perm grant ", "^Completions: Bob, Carol$");
            say(s, "tab gdrive perm grant Bob ", "^Completions: gdrivebackup.all, gdrivebackup.backup, gdrivebackup.config, gdrivebackup.auth$");
            say(s, "tab gdrive config area remove ", "^Completions: 1, 2$");
        }
    }

    @Test
    void completionKeepsSecretsOutAndOffersCurrentChoicesOnlyToWhoMayChangeThem() throws Exception {
        try (TestServer s = start()) {
            s.run("join Bob");
            s.run("gdrive perm grant Bob gdrivebackup.config");
            // A secret is echoed as "(hidden)" and must not show in any output.
            say(s, "gdrive config set drive.clientSecret hunter2", P + "drive.clientSecret = \\(hidden\\)$");
            assertFalse(s.printed().contains("hunter2"), s.printed());
            say(s, "tab gdrive config set drive.clientSecret ", "^Completions: none$");
            s.run("gdrive config set drive.rootFolderName Saves");
            // The current value comes first, followed by the default and then none.
            say(s, "tab gdrive config set drive.rootFolderName ", "^Completions: Saves, GDriveMC, none$");
            // Bob may not change localDir, so he is offered nothing for it.
            say(s, "as Bob tab gdrive config set localDir ", "^\\[Bob\\] Completions: \\(none\\)$");
            say(s, "tab gdrive config set schedule.times ", "^Completions: 00:00, 02:00, 03:00, 04:00, 12:00$");
            say(s, "tab gdrive config remove exclude ", "^Completions: session.lock$");
            say(s, "tab gdrive perm revoke Bob ", "^Completions: gdrivebackup.config$");
        }
    }

    private TestServer start() throws IOException {
        return TestServer.start(TestServer.folder(tmp));
    }

    private static String say(TestServer s, String line, String regex) {
        s.run(line);
        return s.await(regex);
    }

    /** Waits up to 90 s, as a scheduled time may be a minute away. */
    private static void awaitScheduled(TestServer s, String regex) {
        // Retries the await, swallowing the first two AssertionErrors and rethrowing the third.
        for (int i = 1; ; i++) {
            try {
                s.await(regex);
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
    }

    private static List<String> words(String completions) {
        // Drops everything up to the completions label and splits on ", "; a "(none)" reply
        // becomes a list of one word.
        return List.of(completions.replaceFirst(".*Completions: ", "").split(", "));
    }

    private static JsonObject json(TestServer s, String file) throws IOException {
        return JsonParser.parseString(Files.readString(s.config(file))).getAsJsonObject();
    }

    private static JsonObject player(TestServer s) throws IOException {
        // Reads the first listed player only; the tests using it list exactly one.
        return json(s, "permissions.json").getAsJsonArray("players").get(0).getAsJsonObject();
    }

    private static String offline(String name) {
        // The name-based UUID of "OfflinePlayer:" + name, which the assertions expect the test
        // server to store when that player joins.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Saves a file in one go, as an editor does, a moment after the last change. */
    private static void edit(Path file, String text) throws Exception {
        // The pause keeps this change apart from the one before, so the watcher sees it as a new
        // edit.
        Thread.sleep(100);
        // Writing to a sibling and moving it over the target means no reader ever sees a
        // half-written file.
        Path next = Files.writeString(file.resolveSibling("edit.tmp"), text);
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
