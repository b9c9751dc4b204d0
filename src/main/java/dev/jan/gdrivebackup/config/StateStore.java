/*
 * Reads ModState once, in the constructor, and writes the same object back through JsonStore on
 * save. get and save synchronize on the store.
 */
package dev.jan.gdrivebackup.config;

import dev.jan.gdrivebackup.drive.DriveUploader;

import java.io.IOException;
import java.nio.file.Path;

/** Holds {@link ModState} and persists it. */
public final class StateStore implements DriveUploader.StateAccess {

	private final JsonStore store;
	private final Path file;
	private ModState state;

	public StateStore(JsonStore store, Path file) {
		this.store = store;
		this.file = file;
		ModState loaded;
		try {
			loaded = store.readIfExists(file, ModState.class);
		} catch (IOException e) {
			// A missing or unreadable file starts from an empty ModState instead of failing.
			loaded = null;
		}
		this.state = loaded == null ? new ModState() : loaded;
	}

	@Override
	public synchronized ModState get() {
		return state;
	}

	@Override
	public synchronized void save() throws IOException {
		store.save(file, state);
	}
}
