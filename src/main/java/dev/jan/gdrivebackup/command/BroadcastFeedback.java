package dev.jan.gdrivebackup.command;

import dev.jan.gdrivebackup.backup.BackupListener;
import dev.jan.gdrivebackup.backup.BackupResult;
import dev.jan.gdrivebackup.perm.Permissions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a backup's result to every online player that holds any of the mod's
 * permissions. Nothing is sent when no permissions are available.
 */
public final class BroadcastFeedback implements BackupListener {

	private final MinecraftServer server;
	private final Permissions permissions;

	public BroadcastFeedback(MinecraftServer server, Permissions permissions) {
		this.server = server;
		this.permissions = permissions;
	}

	@Override
	public void progress(String message) {
		// Progress messages are not broadcast.
	}

	@Override
	public void completed(BackupResult result) {
		broadcast(source -> new ChatFeedback(source).completed(result));
	}

	@Override
	public void failed(String message) {
		broadcast(source -> new ChatFeedback(source).failed(message));
	}

	/** Sends an arbitrary message to every player with any of the mod's permissions. */
	public void announce(Component message) {
		broadcast(source -> source.sendSystemMessage(message));
	}

	private void broadcast(java.util.function.Consumer<CommandSourceStack> action) {
		// Listener callbacks can arrive off the server thread, so the player list is read and
		// messages are sent in a task queued on the server thread.
		server.execute(() -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				var source = player.createCommandSourceStack();
				// With no permissions available, no player qualifies and nothing is sent.
				if (permissions != null && permissions.hasAny(source)) {
					action.accept(source);
				}
			}
		});
	}
}
