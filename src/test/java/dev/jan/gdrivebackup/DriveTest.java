/*
 * Checks the mod's Google Drive and Discord features end to end by typing console lines into a
 * TestServer and matching what it prints. Each test starts a fresh server in a JUnit temp folder,
 * sends commands with run() and checks replies with await(). await() only scans lines printed
 * since the latest run(), so each await must follow the run whose output it expects. Drive, OAuth
 * and webhook traffic all goes to the shared GOOGLE server, whose recorded webhook messages are
 * read by index. Config and state files are read back as JSON from config/gdrivebackup.
 */
package dev.jan.gdrivebackup;

import static dev.jan.gdrivebackup.TestServer.GOOGLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Google Drive setup, auth, upload, listing and reset, and Discord, through the server and the stand-in. */
class DriveTest {

    @TempDir
    Path tmp;

    @Test
    void authConnectsTheAccountAndResetDisconnectsIt() throws Exception {
        try (TestServer server = TestServer.start(TestServer.folder(tmp))) {
            server.connectDrive();
            String device = Pattern.quote(GOOGLE.baseUrl() + "/device");
            // The device URL is quoted so its dots match literally, and the backreference \1
            // requires the copied code to equal the code shown to enter.
            server.await("Open " + device + " \\(opens " + device + "\\) and enter ([A-Z]{4}-[A-Z]{4}) \\(copies \\1\\) \\(valid for 10 minutes\\)");
            server.await("Google Drive connected: standin@example\\.com \\([\\d.]+ [KMG]iB free\\)");
            assertTrue(Files.exists(server.config("token.json")));
            server.run("gdrive auth reset");
            server.await("Google Drive disconnected and access revoked");
            assertFalse(Files.exists(server.config("token.json")));
            server.run("gdrive status");
            server.await("Google Drive: not connected \\(/gdrive setup\\)");

            // After the reset, a wrong secret makes the next authorization fail, and the reply
            // must name invalid_client and explain the likely cause.
            server.run("gdrive setup secret wrong");
            server.run("gdrive auth");
            server.await("Authorization failed: .*invalid_client.* \\(the client ID or secret is wrong");
        }
    }

    @Test
    void setupCountsTheStepsTestsTheConnectionAndTheJoinReminderCanBeDismissed() throws Exception {
        Path dir = TestServer.folder(tmp);
        // Pulls the port out of the server.properties written by folder(); (?s) lets .* span
        // newlines, so the whole file collapses to the digits. The Drive folder checked below must
        // end in "-" plus this port.
        String port = Files.readString(dir.resolve("server.properties")).replaceAll("(?s).*server-port=(\\d+).*", "$1");
        try (TestServer server = TestServer.start(dir)) {
            server.run("op alice");
            server.run("join alice");
            server.await("\\[alice\\] \\[GDrive Backup\\] Backups are not uploaded yet because Google Drive is not set up");
            server.run("as alice gdrive setup");
            // With nothing configured the count is 0 of 5; after the client ID and secret it reads
            // 3 of 5, and connecting plus the connection test bring it to 5 of 5.
            server.await("\\[alice\\] \\[GDrive Backup\\] Google Drive setup \\(0 of 5 steps done\\)");
            server.run("gdrive setup clientid my-client");
            // "my-client" fails the format check but is still stored, as the config.json read
            // below confirms.
            server.await("does not look like an OAuth client ID .*saving it anyway");
            server.await("Client ID saved");
            assertEquals("my-client", json(server.config("config.json")).getAsJsonObject("drive").get("clientId").getAsString());
            server.run("gdrive setup secret " + TestServer.SECRET);
            server.await("Google Drive setup \\(3 of 5 steps done\\)");
            server.run("as alice gdrive setup dismiss");
            server.await("You won't be reminded on join anymore");
            server.run("leave alice");
            server.run("join alice");
            // printed() covers only output since "join alice", so the rejoin's output must no
            // longer carry the reminder.
            assertFalse(server.printed().contains("not set up"), server.printed());

            server.connectDrive();
            server.run("gdrive setup test");
            server.await("Connected as standin@example\\.com \\(.+ free\\), folder GDriveMC/\\S+-" + port + " is ready with 0 backup\\(s\\)");
            server.await("Google Drive setup \\(5 of 5 steps done\\)");
        }
    }

    @Test
    void nowUploadsAndKeepsEachModesNumberInDriveWhichListShowsNewestFirst() throws Exception {
        try (TestServer server = TestServer.start(TestServer.folder(tmp))) {
            server.connectDrive();
            // With keepPruned at 1, the second pruned upload must delete the first. The full
            // upload afterwards deletes nothing because full backups are kept under their own
            // count.
            server.run("gdrive config set drive.keepPruned 1");
            server.run("op bob");
            server.run("join bob");
            // Bob started this backup, so his finish message carries the Open in Drive link. The
            // root folder is created on the first upload only, which the check after the second
            // backup confirms.
            String pruned1 = backup(server, "as bob gdrive now pruned");
            server.await("\\[bob\\] \\[GDrive Backup\\] Backup " + pruned1 + " finished .*\\[Open in Drive\\]");
            server.await("Uploaded to Google Drive: " + Pattern.quote(GOOGLE.baseUrl()) + "/file/d/\\w+/view");
            server.await("Created Drive folder GDriveMC/");
            String pruned2 = backup(server, "gdrive now pruned");
            assertFalse(server.printed().contains("Created Drive folder"), server.printed());
            server.await("Deleted old Drive backup " + pruned1);
            String full = backup(server, "gdrive now full");
            assertFalse(server.printed().contains("Deleted old Drive backup"), server.printed());
            JsonObject state = json(server.config("state.json"));
            assertFalse(state.get("lastSuccess").isJsonNull());
            assertTrue(state.get("driveVerified").getAsBoolean());

            server.run("gdrive list");
            server.await(" - " + pruned2 + " \\(");
            // The list must show exactly the full backup and then pruned2, newest first; pruned1
            // is gone from Drive.
            assertTrue(Pattern.compile("2 backup\\(s\\) in Google Drive, newest first:\n - " + full + " \\(.+\\) \\[open\\] \\(opens \\S+\\)\n - "
                    + pruned2 + " \\(.+\\) \\[open\\] \\(opens \\S+\\)").matcher(server.printed()).find(), server.printed());
        }
    }

    @Test
    void webhookTestAndBackupResultsArePostedToDiscord() throws Exception {
        try (TestServer server = TestServer.start(TestServer.folder(tmp))) {
            server.run("gdrive webhook test");
            server.await("! \\[GDrive Backup\\] No webhook URL is set \\(discord.webhookUrl\\)");
            JsonObject config = json(server.config("config.json"));
            config.getAsJsonObject("discord").addProperty("webhookUrl", GOOGLE.baseUrl() + "/api/webhooks/42/drive-test");
            Files.writeString(server.config("config.json"), config.toString());
            server.run("gdrive reload");
            server.await("WARN gdrivebackup - discord.webhookUrl does not look like a Discord webhook URL");
            // GOOGLE is shared by every server in the run, so message indexes are taken relative
            // to the count seen here.
            int seen = GOOGLE.webhookMessages().size();
            server.run("gdrive webhook test");
            server.await("\\[GDrive Backup\\] Test message sent to Discord");
            assertTrue(webhookMessage(seen).contains("Test message"));

            server.run("gdrive now full");
            server.await("Backup \\S+ finished");
            String done = webhookMessage(seen + 1);
            // Drive was never connected in this test, so the backup still finishes and the webhook
            // reports that it was not uploaded.
            assertTrue(done.contains("Backup finished") && done.contains("Not uploaded to Google Drive: Google Drive is not set up"), done);
            // A free-space minimum of 100000000 MiB cannot be met, so the next backup fails before
            // archiving and posts a Backup failed embed.
            server.run("gdrive config set minFreeSpaceMiB 100000000");
            server.run("gdrive now full");
            server.await("Backup failed: Not enough disk space");
            assertTrue(webhookMessage(seen + 2).contains("\"title\":\"Backup failed\""));
        }
    }

    /** Runs a backup a second after the last (archive names have whole seconds) and returns its name once uploaded. */
    private static String backup(TestServer server, String line) throws InterruptedException {
        Thread.sleep(1100);
        server.run(line);
        server.await("Uploaded to Google Drive: ");
        // Both awaits scan from the same mark, so the finish line is found even if it printed
        // before the upload line. replaceAll keeps only the archive name between "Backup " and "
        // finished".
        return server.await("gdrivebackup - Backup \\S+ finished").replaceAll(".*Backup (\\S+) finished.*", "$1");
    }

    private static String webhookMessage(int index) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s in all, until GOOGLE holds more than index
        // messages. If none arrives, the assertion shows the whole list.
        for (int i = 0; i < 100 && GOOGLE.webhookMessages().size() <= index; i++) {
            Thread.sleep(50);
        }
        List<String> all = GOOGLE.webhookMessages();
        assertTrue(all.size() > index, "No Discord message " + index + " in " + all);
        return all.get(index);
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
