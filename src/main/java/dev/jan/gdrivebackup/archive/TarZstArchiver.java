package dev.jan.gdrivebackup.archive;

import dev.jan.gdrivebackup.config.JsonStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes and checks .tar.zst archives. The tar part is POSIX ustar written by hand; a path longer
 * than the 100 byte name field, or a file of 8 GiB or more, gets a PAX header before its own.
 */
public final class TarZstArchiver {

    /** The manifest's JSON, the last entry of every archive */
    public static final String MANIFEST_NAME = "manifest.json";

    private static final int BLOCK = 512;
    /** Largest size the 11 octal digits of a ustar header hold */
    private static final long MAX_OCTAL_SIZE = 077777777777L;

    private final ZstdCodec codec;

    public TarZstArchiver(ZstdCodec codec) {
        this.codec = codec;
    }

    /**
     * Archives every regular file under {@code stagingDir}, sorted by path, and fills the
     * manifest's files and totalBytes. {@code progress} receives the bytes read as they are read.
     */
    public void create(Path stagingDir, Path target, Manifest manifest, LongConsumer progress) throws IOException {
        Map<String, Path> byName;
        try (Stream<Path> walk = Files.walk(stagingDir)) {
            byName = walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .collect(Collectors.toMap(p -> stagingDir.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/"),
                            p -> p, (a, b) -> a, TreeMap::new));
        }
        manifest.files = new ArrayList<>();
        manifest.totalBytes = 0;
        byte[] buffer = new byte[1 << 16];
        try (OutputStream out = new BufferedOutputStream(codec.compress(target), 1 << 16)) {
            for (Map.Entry<String, Path> entry : byName.entrySet()) {
                Path file = entry.getValue();
                long size = Files.size(file);
                writeHeader(out, entry.getKey(), size, Files.getLastModifiedTime(file).toMillis() / 1000);
                MessageDigest sha = sha256();
                long read = 0;
                try (InputStream in = Files.newInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; read += n) {
                        out.write(buffer, 0, n);
                        sha.update(buffer, 0, n);
                        progress.accept(n);
                    }
                }
                // The header already holds the size, so the content must match it.
                if (read != size) {
                    throw new IOException(file + " changed while it was archived");
                }
                out.write(new byte[padding(size)]);
                manifest.files.add(new Manifest.Entry(entry.getKey(), size, HexFormat.of().formatHex(sha.digest())));
                manifest.totalBytes += size;
            }
            byte[] json = JsonStore.GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8);
            writeHeader(out, MANIFEST_NAME, json.length, System.currentTimeMillis() / 1000);
            out.write(json);
            out.write(new byte[padding(json.length) + 2 * BLOCK]);
        }
    }

    /**
     * Reads the archive back and checks that it holds exactly the manifest's files, with the same
     * sizes and checksums, and the manifest itself. Throws naming the first mismatch.
     */
    public void verify(Path archive, Manifest manifest) throws IOException {
        Map<String, Manifest.Entry> expected = new LinkedHashMap<>();
        for (Manifest.Entry entry : manifest.files) {
            expected.put(entry.path(), entry);
        }
        byte[] json = JsonStore.GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8);
        expected.put(MANIFEST_NAME, new Manifest.Entry(MANIFEST_NAME, json.length, HexFormat.of().formatHex(sha256().digest(json))));

        try (InputStream in = new BufferedInputStream(codec.decompress(archive), 1 << 16)) {
            byte[] header = new byte[BLOCK];
            byte[] buffer = new byte[1 << 16];
            Map<String, String> pax = Map.of();
            while (true) {
                readFully(in, header, BLOCK);
                if (Arrays.equals(header, new byte[BLOCK])) {
                    break;
                }
                // Damaged fields that pass this check still fail below, as runtime exceptions.
                if (checksum(header) != octal(header, 148, 8)) {
                    throw new IOException("Archive has a damaged tar header");
                }
                if (header[156] == 'x') {
                    byte[] records = new byte[(int) octal(header, 124, 12)];
                    readFully(in, records, records.length);
                    readFully(in, buffer, padding(records.length));
                    pax = parsePax(records);
                    continue;
                }
                String name = pax.getOrDefault("path", new String(header, 0, end(header, 0, 100), StandardCharsets.UTF_8));
                long size = pax.containsKey("size") ? Long.parseLong(pax.get("size")) : octal(header, 124, 12);
                pax = Map.of();
                MessageDigest sha = sha256();
                for (long left = size; left > 0; ) {
                    int n = (int) Math.min(left, buffer.length);
                    readFully(in, buffer, n);
                    sha.update(buffer, 0, n);
                    left -= n;
                }
                readFully(in, buffer, padding(size));
                Manifest.Entry want = expected.remove(name);
                if (want == null) {
                    throw new IOException("Archive holds " + name + ", which the manifest does not list");
                }
                if (want.size() != size) {
                    throw new IOException("Size of " + name + " differs: " + size + " bytes in the archive, " + want.size() + " in the manifest");
                }
                if (!want.sha256().equals(HexFormat.of().formatHex(sha.digest()))) {
                    throw new IOException("Checksum of " + name + " differs from the manifest");
                }
            }
            if (!expected.isEmpty()) {
                throw new IOException("Archive lacks " + expected.keySet().iterator().next());
            }
            // Read to the end so that the decompressor sees the whole file.
            in.transferTo(OutputStream.nullOutputStream());
        } catch (RuntimeException e) {
            // The Java decoder reports damaged data as unchecked exceptions.
            throw new IOException("Archive " + archive.getFileName() + " is damaged: " + e, e);
        }
    }

    private static void writeHeader(OutputStream out, String name, long size, long mtime) throws IOException {
        byte[] path = name.getBytes(StandardCharsets.UTF_8);
        if (path.length > 100 || size > MAX_OCTAL_SIZE) {
            byte[] records = (paxRecord("path", name) + paxRecord("size", Long.toString(size))).getBytes(StandardCharsets.UTF_8);
            out.write(header("PaxHeader".getBytes(StandardCharsets.US_ASCII), records.length, mtime, 'x'));
            out.write(records);
            out.write(new byte[padding(records.length)]);
        }
        out.write(header(path, size > MAX_OCTAL_SIZE ? 0 : size, mtime, '0'));
    }

    private static byte[] header(byte[] name, long size, long mtime, char type) {
        byte[] h = new byte[BLOCK];
        System.arraycopy(name, 0, h, 0, Math.min(name.length, 100));
        putOctal(h, 100, 8, 0644);
        putOctal(h, 108, 8, 0);
        putOctal(h, 116, 8, 0);
        putOctal(h, 124, 12, size);
        putOctal(h, 136, 12, mtime);
        h[156] = (byte) type;
        System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 8);
        // Six digits and a NUL; the field's last byte stays a space.
        h[155] = ' ';
        putOctal(h, 148, 7, checksum(h));
        return h;
    }

    /** The sum of the header's bytes, its checksum field counted as spaces */
    private static long checksum(byte[] h) {
        long sum = 0;
        for (int i = 0; i < BLOCK; i++) {
            sum += i >= 148 && i < 156 ? ' ' : h[i] & 0xFF;
        }
        return sum;
    }

    /** Zero padded octal digits followed by a NUL, {@code length} bytes in all */
    private static void putOctal(byte[] h, int offset, int length, long value) {
        String digits = String.format("%0" + (length - 1) + "o", value);
        System.arraycopy(digits.getBytes(StandardCharsets.US_ASCII), 0, h, offset, length - 1);
    }

    private static long octal(byte[] h, int offset, int length) {
        return Long.parseLong(new String(h, offset, end(h, offset, length), StandardCharsets.US_ASCII).strip(), 8);
    }

    /** Length of the field up to its first NUL */
    private static int end(byte[] h, int offset, int length) {
        int n = 0;
        while (n < length && h[offset + n] != 0) {
            n++;
        }
        return n;
    }

    private static int padding(long size) {
        return (int) (-size & (BLOCK - 1));
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        if (in.readNBytes(buffer, 0, length) < length) {
            throw new EOFException("Archive ends early");
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A record is "LENGTH key=value\n", LENGTH counting its own digits too. */
    private static String paxRecord(String key, String value) {
        String record = " " + key + "=" + value + "\n";
        int rest = record.getBytes(StandardCharsets.UTF_8).length;
        int length = rest;
        while (length != rest + String.valueOf(length).length()) {
            length = rest + String.valueOf(length).length();
        }
        return length + record;
    }

    /** Damaged records end in a runtime exception, which verify reports as damage. */
    private static Map<String, String> parsePax(byte[] records) {
        Map<String, String> values = new HashMap<>();
        for (int pos = 0; pos < records.length; ) {
            int space = pos;
            while (records[space] != ' ') {
                space++;
            }
            int length = Integer.parseInt(new String(records, pos, space - pos, StandardCharsets.US_ASCII));
            String record = new String(records, space + 1, pos + length - space - 2, StandardCharsets.UTF_8);
            int eq = record.indexOf('=');
            values.put(record.substring(0, eq), record.substring(eq + 1));
            pos += length;
        }
        return values;
    }
}
