package dev.jan.gdrivebackup.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.jan.gdrivebackup.io.WriteGuard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Pretty-printed JSON files with atomic writes (temp file + move) so a crash
 * mid-save never leaves a half-written file.
 */
public final class JsonStore {

	public static final Gson GSON = new GsonBuilder()
			.setPrettyPrinting()
			.disableHtmlEscaping()
			.serializeNulls()
			.create();

	private final WriteGuard guard;

	public JsonStore(WriteGuard guard) {
		this.guard = guard;
	}

	/** Loads {@code file}, falling back to {@code defaults}, and writes the result back. */
	public <T> T loadOrCreate(Path file, Class<T> type, Supplier<T> defaults) throws IOException {
		// An empty file makes Gson return null, which also falls back to the defaults.
		T value = Files.exists(file) ? read(file, type) : null;
		if (value == null) {
			value = defaults.get();
		}
		// Writing back adds settings the file lacks; invalid JSON throws from read before this
		// line, so such a file is not overwritten.
		save(file, value);
		return value;
	}

	/** Loads {@code file} if it exists, returning {@code null} otherwise. */
	public <T> T readIfExists(Path file, Class<T> type) throws IOException {
		return Files.exists(file) ? read(file, type) : null;
	}

	public void save(Path file, Object value) throws IOException {
		guard.createDirectories(file.getParent());
		// The temp file is a sibling of the target, for example config.json.tmp, in the same
		// folder.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		guard.writeString(tmp, GSON.toJson(value));
		guard.move(tmp, file);
	}

	/** {@link #save}, but written privately — for files holding credentials. */
	public void saveSecret(Path file, Object value) throws IOException {
		guard.createDirectories(file.getParent());
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		guard.writeStringPrivate(tmp, GSON.toJson(value));
		guard.move(tmp, file);
	}

	public void delete(Path file) throws IOException {
		guard.deleteIfExists(file);
	}

	private static <T> T read(Path file, Class<T> type) throws IOException {
		try {
			return GSON.fromJson(Files.readString(file), type);
		} catch (JsonParseException e) {
			throw new IOException("Invalid JSON in " + file + ": " + e.getMessage(), e);
		}
	}
}
