/*
 * Checks what the mod does on server start: it writes default config files, removes leftover
 * staging and partial archives, upgrades an old config's root folder, and disables itself on
 * unreadable JSON until a reload reads a fixed file. Each test prepares the folder from
 * TestServer.folder() before start and then reads the log and files back.
 */
package dev.jan.gdrivebackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server loads the mod, which makes or loads its files, cleans up and says it is ready. */
class StartTest {

    @TempDir
    Path tmp;

    @Test
    void firstStartWritesDefaultsRemovesLeftoversAndWarnsThatDriveIsNotSetUp() throws Exception {
        Path dir = TestServer.folder(tmp);
        // A staging folder and a .part archive stand for an interrupted earlier backup; both must
        // be gone after start.
        Path staging = Files.createDirectories(dir.resolve("backups/.gdrivebackup-staging/world_x/world"));
        Files.writeString(staging.resolve("level.dat"), "half copied");
        Files.writeString(dir.resolve("backups/world_2026-01-01_02-00-00.tar.zst.part"), "half written");
        try (TestServer server = TestServer.start(dir)) {
            server.await("WARN gdrivebackup - Google Drive is not set up");
            server.await("GDrive Backup ready, backing up .*world");
            JsonObject config = JsonParser.parseString(Files.readString(server.config("config.json"))).getAsJsonObject();
            // The defaults written on first start include keepLocal 3 and the GDriveMC root
            // folder.
            assertEquals(3, config.get("keepLocal").getAsInt());
            assertEquals("GDriveMC", config.getAsJsonObject("drive").get("rootFolderName").getAsString());
            assertTrue(Files.exists(server.config("permissions.json")));
            assertFalse(Files.exists(dir.resolve("backups/.gdrivebackup-staging")));
            assertFalse(Files.exists(dir.resolve("backups/world_2026-01-01_02-00-00.tar.zst.part")));
        }
    }

    @Test
    void configFromBeforeServerAddressMovesTheOldDefaultRootFolder() throws Exception {
        Path dir = TestServer.folder(tmp);
        Files.createDirectories(dir.resolve("config/gdrivebackup"));
        // A config with the old root folder name and keepLocal 0. The name is moved to GDriveMC,
        // and keepLocal 0 comes back as 1, the lower limit that sanitize enforces.
        Files.writeString(dir.resolve("config/gdrivebackup/config.json"),
                "{\"keepLocal\": 0, \"drive\": {\"rootFolderName\": \"Minecraft Backups\"}}");
        try (TestServer server = TestServer.start(dir)) {
            server.await("Backups now go to GDriveMC/<server address> in Google Drive; earlier ones stay in Minecraft Backups");
            JsonObject config = JsonParser.parseString(Files.readString(server.config("config.json"))).getAsJsonObject();
            assertEquals("GDriveMC", config.getAsJsonObject("drive").get("rootFolderName").getAsString());
            assertEquals(1, config.get("keepLocal").getAsInt());
        }
    }

    @Test
    void brokenConfigDisablesTheModWithALoggedErrorUntilAReloadReadsItFixed() throws Exception {
        Path dir = TestServer.folder(tmp);
        Files.createDirectories(dir.resolve("config/gdrivebackup"));
        // Truncated JSON that cannot be parsed.
        Files.writeString(dir.resolve("config/gdrivebackup/config.json"), "{\"keepLocal\": ");
        try (TestServer server = TestServer.start(dir)) {
            server.await("ERROR gdrivebackup - GDrive Backup is disabled until config.json is fixed");
            server.run("gdrive now");
            server.await("! \\[GDrive Backup\\] Backups are unavailable, check the server log");
            // The broken file is left exactly as written rather than replaced with defaults.
            assertEquals("{\"keepLocal\": ", Files.readString(server.config("config.json")));
            // Once the file is valid, gdrive reload re-enables backups and a full backup runs to
            // completion.
            Files.writeString(server.config("config.json"), "{\"keepLocal\": 2}");
            server.run("gdrive reload");
            server.run("gdrive now full");
            server.await("Backup world_.*-FULL.tar.zst finished in");
        }
    }
}
