/*
 * Runs a MinecraftServer with the mod inside a prepared folder and lets tests talk to it through
 * its console. A static block tees System.out into OUT, one entry per finished line, starts the
 * shared GOOGLE server and points the mod's Drive and OAuth base URLs at it. folder() builds a
 * world with level.dat and region, entities and poi files for the CHUNKS table. run() moves the
 * mark to the current end of OUT before typing a line, and await() and printed() look only at
 * lines after that mark.
 */
package dev.jan.gdrivebackup;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;

import standin.GoogleStandIn;

/**
 * The stand-in server with the mod, started in a fresh folder holding a small world, as a user
 * starts it; lines are typed at its console and what it prints (replies and log) is read back.
 * Every server of the test run talks to one Google and Discord stand-in.
 */
public final class TestServer implements AutoCloseable {

    /**
     * The client ID and secret that GOOGLE is started with and that connectDrive() types; any
     * other pair is rejected at authorization.
     */
    public static final String CLIENT_ID = "123-test.apps.googleusercontent.com";
    public static final String SECRET = "test-secret";
    public static final GoogleStandIn GOOGLE;
    /** Chunks of the test world: x, z, fully generated, inhabited ticks. */
    public static final int[][] CHUNKS = {{0, 0, 1, 5000}, {1, 0, 1, 0}, {5, 5, 0, 9000}, {10, 10, 1, 0},
            {-1, -1, 1, 10000}, {-20, -20, 1, 0}};

    /**
     * Every completed stdout line in order. It is also the monitor that writers notify and await()
     * waits on, so all access goes through synchronized (OUT).
     */
    private static final List<String> OUT = new ArrayList<>();
    /**
     * incrementAndGet gives the first folder port 30001 and each later one the next number.
     */
    private static final AtomicInteger PORTS = new AtomicInteger(30000);

    static {
        PrintStream console = System.out;
        // Bytes go to the real console at once but are buffered per line and decoded only at '\n',
        // so multi-byte UTF-8 characters are decoded whole.
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (OUT) {
                    OUT.add(line.toString(StandardCharsets.UTF_8));
                    // Wakes any await() blocked in OUT.wait so it rescans the new line.
                    OUT.notifyAll();
                }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        try {
            GOOGLE = GoogleStandIn.start(0, CLIENT_ID, SECRET, 1L << 30);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // These properties are set in static initialization, which runs before any constructor, so
        // every server reads them when it starts.
        System.setProperty("gdrivebackup.driveBase", GOOGLE.baseUrl());
        System.setProperty("gdrivebackup.oauthBase", GOOGLE.baseUrl());
    }

    public final Path dir;
    public final MinecraftServer server;
    private int mark;

    private TestServer(Path dir) throws IOException {
        this.dir = dir;
        // The mark is taken before start, so the first await also sees the start-up log.
        mark = lines();
        server = MinecraftServer.start(dir);
    }

    /** A server folder with the test world and its own port, so its Drive folder is its own. */
    public static Path folder(Path parent) throws IOException {
        Path dir = Files.createDirectories(parent.resolve("server"));
        // Each folder gets its own port, which ends up in its Drive folder name, so servers
        // sharing GOOGLE do not share backups.
        Files.writeString(dir.resolve("server.properties"), "level-name=world\nserver-port=" + PORTS.incrementAndGet() + "\n");
        Path world = Files.createDirectories(dir.resolve("world"));
        Files.write(world.resolve("level.dat"), gzip(nbt(Map.of("LevelName", "world"))));
        Files.writeString(world.resolve("session.lock"), "locked");
        // The same chunk table is written into the region, entities and poi folders of the
        // overworld.
        for (String sub : List.of("region", "entities", "poi")) {
            Path region = Files.createDirectories(world.resolve("dimensions/minecraft/overworld").resolve(sub));
            for (int[] c : CHUNKS) {
                Map<String, Object> tag = new TreeMap<>(Map.of("xPos", c[0], "zPos", c[1],
                        "Status", c[2] == 1 ? "minecraft:full" : "minecraft:features", "InhabitedTime", (long) c[3]));
                writeChunk(region, c[0], c[1], deflate(nbt(tag)));
            }
        }
        return dir;
    }

    public static TestServer start(Path dir) throws IOException {
        return new TestServer(dir);
    }

    /** Types a line at the console; later awaits see only what it and later lines print. */
    public void run(String line) {
        // The mark moves before the input is sent, so output produced by this line always falls
        // after it.
        mark = lines();
        server.input(line);
    }

    /** The first line printed since the last run() that matches {@code regex}, waiting up to 30 s. */
    public String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + 30_000;
        synchronized (OUT) {
            // i survives each wait, so after a wake-up only lines added since the last scan are
            // checked.
            for (int i = mark; ; ) {
                for (; i < OUT.size(); i++) {
                    Matcher m = pattern.matcher(OUT.get(i));
                    if (m.find()) {
                        return OUT.get(i);
                    }
                }
                // The wait is bounded by the time left; early or spurious wake-ups just loop and
                // recompute it.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("Nothing matched " + regex + " in:\n" + String.join("\n", OUT.subList(mark, OUT.size())));
                }
                try {
                    OUT.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Everything printed since the last run(). */
    public String printed() {
        synchronized (OUT) {
            return String.join("\n", OUT.subList(mark, OUT.size()));
        }
    }

    /** Sets up Google Drive the way a user does: client, /gdrive auth, the code approved in the browser. */
    public void connectDrive() throws Exception {
        run("gdrive setup clientid " + CLIENT_ID);
        run("gdrive setup secret " + SECRET);
        run("gdrive auth");
        // Keeps only the XXXX-XXXX code from the printed instruction line.
        String code = await("enter ([A-Z]{4}-[A-Z]{4})").replaceAll(".*enter ([A-Z]{4}-[A-Z]{4}).*", "$1");
        // Opening the device page with the user code approves it on GOOGLE, as a browser would,
        // after which the mod's polling should report the connection.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(GOOGLE.baseUrl() + "/device?user_code=" + code)).build(), HttpResponse.BodyHandlers.ofString());
        if (page.statusCode() != 200) {
            throw new AssertionError("Approving " + code + " failed: " + page.body());
        }
        await("Google Drive connected: ");
    }

    public Path config(String file) {
        return dir.resolve("config/gdrivebackup").resolve(file);
    }

    @Override
    public void close() {
        server.stop();
    }

    private static int lines() {
        synchronized (OUT) {
            return OUT.size();
        }
    }

    /** A root compound of strings, ints and longs, as NBT. */
    private static byte[] nbt(Map<String, Object> values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tag 10 opens the root compound, whose name is the empty string.
        out.writeByte(10);
        out.writeUTF("");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            // The type byte is 8 for a string, 4 for a long and 3 for anything else, which must
            // then be an Integer or the cast below fails.
            out.writeByte(v instanceof String ? 8 : v instanceof Long ? 4 : 3);
            out.writeUTF(e.getKey());
            switch (v) {
                case String s -> out.writeUTF(s);
                case Long l -> out.writeLong(l);
                default -> out.writeInt((Integer) v);
            }
        }
        // The end tag closes the root compound.
        out.writeByte(0);
        return bytes.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /** Appends a zlib chunk (version 2) in one sector to r.X.Z.mca, writing the header first when new. */
    public static void writeChunk(Path regionDir, int x, int z, byte[] payload) throws IOException {
        // >> 5 is a floor division by 32, so x = -1 and x = -20 both map to region -1 while x = 10
        // maps to 0.
        Path file = regionDir.resolve("r." + (x >> 5) + "." + (z >> 5) + ".mca");
        // A new file starts as two zeroed 4096-byte header tables.
        byte[] region = Files.exists(file) ? Files.readAllBytes(file) : new byte[8192];
        // The length field counts the payload plus the compression byte 2. A payload longer than
        // 4091 bytes overflows the 4096-byte buffer.
        ByteBuffer sector = ByteBuffer.allocate(4096).putInt(payload.length + 1).put((byte) 2).put(payload);
        ByteBuffer header = ByteBuffer.wrap(region);
        // Slot within the 32×32 region; for example chunk (-1, -1) gives 31 + 31 × 32 = 1023.
        int index = (x & 31) + (z & 31) * 32;
        // The offset is the current file size in sectors and the count is 1; the first chunk of a
        // new file lands at sector 2, just past the headers.
        header.putInt(index * 4, (region.length / 4096) << 8 | 1);
        header.putInt(4096 + index * 4, 1_700_000_000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(region);
        out.write(sector.array());
        Files.write(file, out.toByteArray());
    }
}
