/*
 * Starts a TestServer in a fresh temp folder, drives it with console commands, and checks the log
 * and chat lines it prints by regex. Most tests then unpack the reported archive with the zstd and
 * tar programs and compare its region chunks with the source folder through RegionFileReader,
 * keyed as "x,z". The helpers share one flow: throttle slows a backup so awaitCopying can catch it
 * mid-copy, backup runs a command and hands its archive to unpack, and chunks and list read what
 * was produced. The WriteGuard and region writer tests call those classes directly, without a
 * server.
 */
package dev.jan.gdrivebackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jan.gdrivebackup.io.WriteGuard;
import dev.jan.gdrivebackup.region.RegionFileReader;
import dev.jan.gdrivebackup.region.RegionFileWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backups on command, pruning, status, tracked player changes, stop. */
class BackupTest {

    /**
     * The overworld's folder inside the server folder; tests resolve region, poi and entities
     * under it, both in the live world and in an unpacked archive.
     */
    private static final String OVERWORLD = "world/dimensions/minecraft/overworld/";

    /**
     * A new temp folder per test, so unpack's fixed "out/a.tar" path never meets a file from
     * another test.
     */
    @TempDir
    Path tmp;

    @Test
    void nowFullAsPlayerArchivesWorldAndExtrasReportsToChatAndLogAndKeepsThreeLocally() throws Exception {
        Path dir = TestServer.folder(tmp);
        // One chunk at 3,3 holding three bytes; the backup later reports exactly this chunk of
        // r.0.0.mca as corrupt.
        TestServer.writeChunk(dir.resolve(OVERWORLD + "region"), 3, 3, new byte[] {1, 2, 3});
        Path backups = Files.createDirectories(dir.resolve("backups"));
        // Four old archives by name; the assertion further down shows only zzz_2019… is deleted,
        // while notes, both world_ archives and the new one remain.
        for (String old : List.of("zzz_2019-01-01_00-00-00", "world_2020-01-01_00-00-00-FULL", "world_2021-01-01_00-00-00", "notes")) {
            Files.writeString(backups.resolve(old + ".tar.zst"), old);
        }
        try (TestServer server = TestServer.start(dir)) {
            // The world folder itself as an extra file, which the backup must refuse with the
            // overlap warning awaited below.
            server.run("gdrive config add extraFiles world");
            server.run("join Steve");
            // Without this grant Steve cannot run /gdrive at all; with it, every reply to him is
            // prefixed "[Steve]".
            server.run("gdrive perm grant Steve gdrivebackup.backup");
            server.run("as Steve gdrive now full");
            server.await("^\\[Steve\\] \\[GDrive Backup\\] Starting full backup\\.\\.\\.$");
            server.await("WARN gdrivebackup - Ignoring extra file world: it overlaps the world directory");
            server.await("^\\[Steve\\] \\[GDrive Backup\\] World copied in \\d+s, saving re-enabled");
            String done = server.await("^\\[Steve\\] \\[GDrive Backup\\] Backup world_\\S+-FULL\\.tar\\.zst finished in \\d+s: ");
            server.await("^\\[Steve\\] \\[GDrive Backup\\] Warning: 1 chunk\\(s\\) are corrupt .*r\\.0\\.0\\.mca chunk\\[3, 3\\]");
            server.await("^\\[Steve\\] \\[GDrive Backup\\] Not uploaded: ");
            server.await("INFO gdrivebackup - Backup world_\\S+-FULL\\.tar\\.zst finished in \\d+s: .* files, saving was off for");
            server.await("INFO gdrivebackup - World saving restored");
            server.await("Deleted old local backup zzz_2019-01-01_00-00-00.tar.zst");
            // Saving has to be back on in every level once the backup finishes, whatever happened
            // during the copy.
            for (ServerLevel level : server.server.getAllLevels()) {
                assertFalse(level.noSave);
            }

            // The archive name is taken from the "finished" line by its regex group and resolved
            // in the backups folder.
            Path out = unpack(backups.resolve(done.replaceAll(".*Backup (\\S+) finished.*", "$1")));
            assertTrue(Files.isRegularFile(out.resolve("world/level.dat")));
            assertTrue(Files.isRegularFile(out.resolve(OVERWORLD + "poi/r.-1.-1.mca")));
            assertEquals(Files.readString(dir.resolve("server.properties")), Files.readString(out.resolve("server.properties")));
            // session.lock is in the default exclude list, so it must not be in the archive.
            assertFalse(Files.exists(out.resolve("world/session.lock")));
            JsonObject manifest = JsonParser.parseString(Files.readString(out.resolve("manifest.json"))).getAsJsonObject();
            assertEquals("full", manifest.get("mode").getAsString());

            assertEquals(Set.of("notes.tar.zst", "world_2020-01-01_00-00-00-FULL.tar.zst", "world_2021-01-01_00-00-00.tar.zst",
                    out.getFileName().toString()), Set.of(list(backups)));
            // state.json in the config folder records the run; a full backup sets lastFullSuccess
            // to the same instant as lastSuccess.
            JsonObject state = JsonParser.parseString(Files.readString(server.config("state.json"))).getAsJsonObject();
            assertNotNull(state.get("lastSuccess"));
            assertEquals(state.get("lastSuccess"), state.get("lastFullSuccess"));
        }
    }

    @Test
    void prunedBackupDropsUnusedChunksButKeepsAreasMarginsAndCorruptOnesBytesUnchanged() throws Exception {
        Path dir = TestServer.folder(tmp);
        Path region = dir.resolve(OVERWORLD + "region");
        TestServer.writeChunk(region, 3, 3, new byte[] {1, 2, 3});
        // 100 zero bytes, too short to hold a region header, so the whole file is reported as
        // unreadable and copied unchanged.
        Files.write(region.resolve("r.3.3.mca"), new byte[100]);
        try (TestServer server = TestServer.start(dir)) {
            // The corners are given reversed and normalised to 160..175 on both axes, which lies
            // in chunk 160 / 16 = 10 in each, hence "(1 chunks)" and chunk 10,10 kept.
            server.run("gdrive config area add 175 160 160 175");
            server.await("Pruned backups now always keep minecraft:overworld from 160 160 to 175 175 \\(1 chunks\\)");
            Path out = backup(server, "gdrive now pruned");
            // The five kept chunks are those in the expected set below.
            server.await("INFO gdrivebackup - Kept 5 of 7 chunks");
            server.await("WARN gdrivebackup - 2 chunk\\(s\\) are corrupt in the world itself and were kept as they are, e.g. "
                    + "\\S*r\\.0\\.0\\.mca chunk\\[3, 3\\], \\S*region/r\\.3\\.3\\.mca \\(unreadable header");

            // Comparing whole maps checks version, payload bytes and timestamp, not just which
            // chunks survive; the unreadable r.3.3.mca adds nothing to either map.
            Map<String, String> expected = chunks(region);
            expected.keySet().retainAll(Set.of("0,0", "1,0", "-1,-1", "10,10", "3,3"));
            assertEquals(expected, chunks(out.resolve(OVERWORLD + "region")));
            assertArrayEquals(new byte[100], Files.readAllBytes(out.resolve(OVERWORLD + "region/r.3.3.mca")));
            // Entities and poi hold the same chunks minus 3,3, because the corrupt chunk was
            // written only into the region folder.
            for (String sub : List.of("entities", "poi")) {
                assertEquals(Set.of("0,0", "1,0", "-1,-1", "10,10"), chunks(out.resolve(OVERWORLD + sub)).keySet(), sub);
            }
        }
    }

    @Test
    void statusShowsRunningPhaseLastSuccessNextRunAndDrive() throws Exception {
        Path dir = TestServer.folder(tmp);
        Files.createDirectories(dir.resolve("config/gdrivebackup"));
        // A stored last success, so status has a time to show before any backup has run.
        Files.writeString(dir.resolve("config/gdrivebackup/state.json"), "{\"lastSuccess\": \"2026-01-02T03:04:05Z\"}");
        try (TestServer server = TestServer.start(dir)) {
            // With the zone fixed to UTC, the printed times can be matched with a literal "UTC"
            // and the 02:00 slot.
            server.run("gdrive config set schedule.zone UTC");
            server.run("gdrive status");
            server.await("^\\[GDrive Backup\\] No backup running$");
            server.await("^\\[GDrive Backup\\] Last successful backup: 2026-01-02 03:04 UTC, next: \\d{4}-\\d\\d-\\d\\d 02:00 UTC$");
            server.await("^\\[GDrive Backup\\] Google Drive: not set up \\(/gdrive setup\\), folder GDriveMC/\\S+-\\d+$");
            // After connecting, the same status command must change its Drive line to "connected".
            server.connectDrive();
            server.run("gdrive status");
            server.await("^\\[GDrive Backup\\] Google Drive: connected.*, folder GDriveMC/\\S+-\\d+$");
            // Slows the copy so the next status call still finds the backup in its copying phase
            // and shows a percentage.
            throttle(server);
            server.run("gdrive now full");
            assertTrue(awaitCopying(server).matches("\\[GDrive Backup\\] Backup running for \\ds: copying \\d+%"));
        }
    }

    @Test
    void aSecondBackupIsRefusedWhileOneRunsAndTooLittleDiskSpaceFailsBeforeCopying() throws Exception {
        try (TestServer server = TestServer.start(TestServer.folder(tmp))) {
            // A reserve no disk can meet, so the free-space check fails before any copy starts.
            server.run("gdrive config set minFreeSpaceMiB 999999999");
            server.run("gdrive now");
            server.await("ERROR gdrivebackup - Backup failed: Not enough disk space in \\S+: \\d+ MiB free, \\d+ MiB needed plus 999999999 MiB reserve");
            // The check fails before saving is turned off, so there is nothing to restore and no
            // archive is left behind.
            assertFalse(server.printed().contains("World saving restored"));
            try (var files = Files.walk(server.dir.resolve("backups"))) {
                assertEquals(0, files.filter(Files::isRegularFile).count());
            }

            server.run("gdrive config reset minFreeSpaceMiB");
            throttle(server);
            // The pruned backup started here is still copying when the full one is requested,
            // which is therefore refused.
            server.run("gdrive now");
            server.run("gdrive now full");
            server.await("^! \\[GDrive Backup\\] A backup is already running$");
            awaitCopying(server); // closing before saving is off would hang the stop for 30 s
        }
    }

    @Test
    void playerChangesAreKeptByPrunedBackupsAcrossARestart() throws Exception {
        Path dir = TestServer.folder(tmp);
        try (TestServer server = TestServer.start(dir)) {
            server.run("join Steve");
            // Block -305, -320 lies in chunk floor(-305 / 16) = -20, floor(-320 / 16) = -20, which
            // appears as "-20,-20" below.
            server.run("break Steve -305 64 -320");
            // Block 80, 95 lies in chunk 5, 5.
            server.run("use Steve 80 64 95");
        }
        // Closing the first server must write the tracked chunks to disk, so the second server can
        // still find them.
        assertTrue(Files.exists(dir.resolve("config/gdrivebackup/modified-chunks.bin")));
        try (TestServer server = TestServer.start(dir)) {
            Path out = backup(server, "gdrive now pruned");
            // The three base chunks plus the two touched chunks, showing that the tracker survived
            // the restart.
            assertEquals(Set.of("0,0", "1,0", "-1,-1", "5,5", "-20,-20"), chunks(out.resolve(OVERWORLD + "region")).keySet());
        }
    }

    @Test
    void stopCancelsARunningBackupRestoresSavingAndSavesTheTracker() throws Exception {
        Path dir = TestServer.folder(tmp);
        try (TestServer server = TestServer.start(dir)) {
            throttle(server);
            server.run("join Steve");
            server.run("gdrive now full");
            awaitCopying(server);
            // A block change during the backup, so stopping must still leave the tracker saved
            // with it.
            server.run("break Steve 0 64 0");
            server.run("stop");
            server.await("INFO gdrivebackup - World saving restored");
            server.await("ERROR gdrivebackup - Backup failed: Backup cancelled: server is stopping");
            for (ServerLevel level : server.server.getAllLevels()) {
                assertFalse(level.noSave);
            }
            assertTrue(Files.exists(server.config("modified-chunks.bin")));
            // A cancelled backup leaves no partial archive.
            assertArrayEquals(new String[0], list(dir.resolve("backups")));
        }
    }

    @Test
    void writeGuardRefusesWritesMovesLinksAndDeletesReachingTheWorld() throws Exception {
        Path world = Files.createDirectories(tmp.resolve("world/region"));
        Path outside = Files.createDirectories(tmp.resolve("world2"));
        Files.writeString(outside.resolve("a"), "a");
        Path link = Files.createSymbolicLink(tmp.resolve("link"), world);
        // Protects tmp/world only; world2 and any other path stay writable.
        WriteGuard guard = new WriteGuard(List.of(tmp.resolve("world")));
        // Each target reaches the world differently: a file inside it, the world folder itself, a
        // ".." path starting from world2, and a path through a symlink to it.
        for (Path into : List.of(world.resolve("x"), tmp.resolve("world"), outside.resolve("../world/new/x"), link.resolve("x"))) {
            assertThrows(SecurityException.class, () -> guard.newOutputStream(into).close(), into.toString());
            assertThrows(SecurityException.class, () -> guard.move(outside.resolve("a"), into), into.toString());
        }
        // Creating directories inside the world, moving the world out, and deleting a folder that
        // contains it must all be refused.
        assertThrows(SecurityException.class, () -> guard.createDirectories(world.resolve("d")));
        assertThrows(SecurityException.class, () -> guard.move(world, outside.resolve("w")));
        assertThrows(SecurityException.class, () -> guard.deleteRecursively(tmp));
        assertTrue(Files.isDirectory(world) && Files.exists(outside.resolve("a")));

        // The same guard still allows writing into and deleting a folder outside the world.
        guard.writeString(outside.resolve("b"), "b");
        guard.deleteRecursively(outside);
        assertFalse(Files.exists(outside));
    }

    @Test
    void regionWriterKeepsPayloadsVersionsAndTimestampsAcrossSectorSizesAndRefusesOversizedChunks() throws Exception {
        Path file = tmp.resolve("r.-1.2.mca");
        List<RegionFileReader.RawChunk> written = new ArrayList<>();
        // Sizes around the sector edge: a payload plus its 5-byte header fits one 4096-byte sector
        // at 4091, needs two at 4092 and three at 9000.
        int[] sizes = {100, 4091, 4092, 9000};
        for (int i = 0; i < sizes.length; i++) {
            byte[] payload = new byte[sizes[i]];
            Arrays.fill(payload, (byte) (i + 7));
            // Slot indexes 1023, 723, 423 and 123 give distinct positions, each with its own
            // timestamp; only the last chunk has version 1.
            written.add(new RegionFileReader.RawChunk(new RegionFileReader.ChunkSlot(1023 - i * 300, 0, 0, 1_600_000_000 + i),
                    (byte) (i == 3 ? 1 : 2), payload));
        }
        // An empty guard protects nothing, so writing into tmp is allowed.
        WriteGuard guard = new WriteGuard(List.of());
        RegionFileWriter.write(guard, file, written);
        // Two header sectors plus 1, 1, 2 and 3 sectors for the four payloads.
        assertEquals((2 + 1 + 1 + 2 + 3) * 4096, Files.size(file));
        try (RegionFileReader reader = new RegionFileReader(file)) {
            List<RegionFileReader.ChunkSlot> slots = reader.chunks();
            assertEquals(4, slots.size());
            for (RegionFileReader.ChunkSlot slot : slots) {
                RegionFileReader.RawChunk raw = reader.readRaw(slot);
                RegionFileReader.RawChunk in = written.stream().filter(c -> c.slot().index() == slot.index()).findFirst().orElseThrow();
                // The file name places the region at -1, 2, so index 1023 maps to chunk -32 + 31 =
                // -1, 64 + 31 = 95.
                assertEquals(List.of(-32 + (slot.index() & 31), 64 + (slot.index() >> 5), in.slot().timestamp(), in.version()),
                        List.of(slot.chunkX(), slot.chunkZ(), slot.timestamp(), raw.version()));
                assertArrayEquals(in.payload(), raw.payload());
            }
        }
        // 255 × 4096 − 4 bytes plus the 5-byte header needs 256 sectors, one more than the writer
        // allows, so it must throw.
        assertThrows(IOException.class, () -> RegionFileWriter.write(guard, tmp.resolve("r.0.0.mca"), List.of(
                new RegionFileReader.RawChunk(new RegionFileReader.ChunkSlot(0, 0, 0, 0), (byte) 2, new byte[255 * 4096 - 4]))));
    }

    /** A 3 MiB extra file copied at 1 MiB/s, so a backup stays in its copy for a few seconds. */
    private static void throttle(TestServer server) throws IOException {
        // 3 << 20 bytes is 3 MiB, about three seconds at the 1 MiB/s limit set below.
        Files.write(server.dir.resolve("big.bin"), new byte[3 << 20]);
        server.run("gdrive config add extraFiles big.bin");
        server.run("gdrive config set maxDiskMiBps 1");
    }

    /**
     * Polls status up to 100 times, 50 ms apart, until the running backup reports its copying
     * phase; the matched line is returned for checks.
     */
    private static String awaitCopying(TestServer server) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            server.run("gdrive status");
            // Matches either status reply, so a poll made before the backup starts does not wait
            // for a line that will never come.
            String line = server.await("Backup running for|No backup running");
            if (line.contains("copying")) {
                return line;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The backup never showed as copying:\n" + server.printed());
    }

    /** Runs a backup command and unpacks the archive it reports. */
    private Path backup(TestServer server, String command) throws Exception {
        server.run(command);
        // Waits for the "finished" line and reduces it to the archive's file name.
        String name = server.await("Backup (\\S+\\.tar\\.zst) finished").replaceAll(".*Backup (\\S+) finished.*", "$1");
        return unpack(server.dir.resolve("backups").resolve(name));
    }

    /** The archive unpacked with zstd and tar, into a folder named like it. */
    private Path unpack(Path archive) throws Exception {
        // Each archive gets its own folder under tmp/out, named after its file.
        Path out = Files.createDirectories(tmp.resolve("out").resolve(archive.getFileName()));
        // zstd writes the tar one level up, next to the output folder, and tar unpacks it into the
        // output folder; both programs must be on the PATH and exit with 0.
        for (String[] command : List.of(new String[] {"zstd", "-d", "-q", "-o", "../a.tar", archive.toString()},
                new String[] {"tar", "-xf", "../a.tar"})) {
            assertEquals(0, new ProcessBuilder(command).directory(out.toFile()).inheritIO().start().waitFor(), command[0]);
        }
        return out;
    }

    /** "x,z" of every readable chunk in a region folder, to its version, payload and timestamp. */
    private static Map<String, String> chunks(Path dir) throws IOException {
        // Sorted by key, so a failed comparison prints both maps in the same order.
        Map<String, String> chunks = new TreeMap<>();
        for (String name : list(dir)) {
            try (RegionFileReader region = new RegionFileReader(dir.resolve(name))) {
                for (RegionFileReader.ChunkSlot slot : region.chunks()) {
                    RegionFileReader.RawChunk raw = region.readRaw(slot);
                    // The value joins version, hex payload and timestamp, so two entries are equal
                    // only when all three match.
                    chunks.put(slot.chunkX() + "," + slot.chunkZ(),
                            raw.version() + " " + HexFormat.of().formatHex(raw.payload()) + " " + slot.timestamp());
                }
            } catch (IOException unreadable) {
                // a broken region file has no chunks to list
            }
        }
        return chunks;
    }

    /**
     * File names only, sorted, so results can be compared as arrays or sets.
     */
    private static String[] list(Path dir) throws IOException {
        try (var files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().toArray(String[]::new);
        }
    }
}
