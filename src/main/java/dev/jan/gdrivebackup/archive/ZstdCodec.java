package dev.jan.gdrivebackup.archive;

import dev.jan.gdrivebackup.backup.BackupException;
import dev.jan.gdrivebackup.io.WriteGuard;

import io.airlift.compress.zstd.ZstdInputStream;
import io.airlift.compress.zstd.ZstdOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * zstd compression, either by the zstd command line tool or by the pure-Java encoder. Both write
 * standard zstd frames, so either can read what the other wrote.
 */
public final class ZstdCodec {

    /** Whether the command line tool runs; level and threads apply to it only */
    private final boolean tool;
    private final int level;
    private final int threads;
    private final WriteGuard guard;

    private ZstdCodec(boolean tool, int level, int threads, WriteGuard guard) {
        this.tool = tool;
        this.level = level;
        this.threads = threads;
        this.guard = guard;
    }

    /** {@code tool} is compression.tool: "system", "java" or "auto". */
    public static ZstdCodec select(String tool, int level, int threads, WriteGuard guard) throws BackupException {
        boolean installed = !"java".equals(tool) && toolInstalled();
        if ("system".equals(tool) && !installed) {
            throw new BackupException("compression.tool is \"system\", but the zstd command line tool is not installed");
        }
        return new ZstdCodec(installed, level, threads, guard);
    }

    public String describe() {
        return tool ? "the zstd tool (level " + level + ", " + threads + " threads)" : "the built-in Java zstd encoder";
    }

    /** The returned stream must be closed; closing it completes the file. */
    public OutputStream compress(Path target) throws IOException {
        OutputStream file = guard.newOutputStream(target);
        if (!tool) {
            return new ZstdOutputStream(new BufferedOutputStream(file, 1 << 16));
        }
        Process process;
        try {
            process = new ProcessBuilder("zstd", "-q", "-c", "-" + level, "-T" + threads).start();
        } catch (IOException e) {
            file.close();
            throw e;
        }
        // The tool's output is pumped into the file here, so the write goes through the guard.
        IOException[] failure = new IOException[1];
        Thread pump = Thread.ofVirtual().start(() -> {
            try (InputStream in = process.getInputStream(); file) {
                in.transferTo(file);
            } catch (IOException e) {
                failure[0] = e;
            }
        });
        return new FilterOutputStream(process.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Closing stdin lets the tool finish the frame and exit.
                super.close();
                try {
                    pump.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for zstd");
                }
                // A failed file write is the cause of the tool's broken pipe, so it comes first.
                if (failure[0] != null) {
                    throw failure[0];
                }
                checkExit(process);
            }
        };
    }

    /** The returned stream must be read to its end before closing, or the tool reports an error. */
    public InputStream decompress(Path archive) throws IOException {
        if (!tool) {
            return new ZstdInputStream(new BufferedInputStream(Files.newInputStream(archive), 1 << 16));
        }
        Process process = new ProcessBuilder("zstd", "-d", "-q", "-c", "--", archive.toString()).start();
        return new FilterInputStream(process.getInputStream()) {
            /** At the end of the output, damaged input shows as the tool's error. */
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = in.read(b, off, len);
                if (n < 0) {
                    checkExit(process);
                }
                return n;
            }

            @Override
            public void close() throws IOException {
                super.close();
                checkExit(process);
            }
        };
    }

    private static boolean toolInstalled() {
        try {
            return new ProcessBuilder("zstd", "--version").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Throws with the tool's error output if it failed. The tool is quiet, so stderr is read only now. */
    private static void checkExit(Process process) throws IOException {
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            throw new InterruptedIOException("Interrupted while waiting for zstd");
        }
        if (code != 0) {
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            throw new IOException("zstd failed with exit code " + code + (error.isEmpty() ? "" : ": " + error));
        }
    }
}
