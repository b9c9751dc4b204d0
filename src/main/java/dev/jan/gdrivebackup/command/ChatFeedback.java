/*
 * Turns one backup's progress, result and failure into prefixed chat messages for a single command
 * source, coloured gray for progress, green for success, yellow for warnings and red for failure.
 * Every message goes through send, which posts it to the server's own thread. The static helpers
 * prefixed, command and link build components that the command classes also use.
 */
package dev.jan.gdrivebackup.command;

import dev.jan.gdrivebackup.backup.BackupListener;
import dev.jan.gdrivebackup.backup.BackupResult;
import dev.jan.gdrivebackup.util.Formatting;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Reports a running backup's progress to the command source that started it.
 */
public final class ChatFeedback implements BackupListener {

	private final CommandSourceStack source;

	public ChatFeedback(CommandSourceStack source) {
		this.source = source;
	}

	/**
	 * Builds a message carrying the mod prefix, with the message text in the given color.
	 */
	public static MutableComponent prefixed(String message, ChatFormatting color) {
		return Component.literal("[GDrive Backup] ").withStyle(ChatFormatting.DARK_AQUA)
				.append(Component.literal(message).withStyle(color));
	}

	/**
	 * Delivery is handed to the server's task queue with execute, so callbacks may be invoked from
	 * any thread while the chat message itself is sent on the server thread.
	 */
	private void send(MutableComponent message) {
		source.getServer().execute(() -> source.sendSystemMessage(message));
	}

	@Override
	public void progress(String message) {
		send(prefixed(message, ChatFormatting.GRAY));
	}

	@Override
	public void completed(BackupResult result) {
		// The summary reports the archive's size and its uncompressed source size side by side,
		// each formatted by Formatting.bytes.
		MutableComponent message = prefixed("Backup " + result.archiveName() + " finished in " +
						Formatting.duration(result.duration()) + ": " + Formatting.bytes(result.archiveBytes()) +
						" (" + Formatting.bytes(result.sourceBytes()) + " uncompressed)",
				ChatFormatting.GREEN);
		// The Drive link is added only when the result carries one; without it the summary is
		// plain text.
		if (result.driveLink() != null) {
			message.append(" ").append(link("[Open in Drive]", result.driveLink()));
		}
		send(message);
		// Each warning, and then any upload problem, is sent as its own message after the summary.
		for (String warning : result.warnings()) {
			send(prefixed("Warning: " + warning, ChatFormatting.YELLOW));
		}
		if (result.uploadProblem() != null) {
			send(prefixed("Not uploaded: " + result.uploadProblem(), ChatFormatting.YELLOW));
		}
	}

	@Override
	public void failed(String message) {
		send(prefixed("Backup failed: " + message, ChatFormatting.RED));
	}

	/** A clickable label that runs a command. */
	public static MutableComponent command(String label, String command) {
		return Component.literal(label).withStyle(style -> style.withColor(ChatFormatting.AQUA)
				.withClickEvent(new ClickEvent.RunCommand(command))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
	}

	/** A clickable label that opens a URL in the player's browser. */
	public static MutableComponent link(String label, String url) {
		// URI.create throws IllegalArgumentException when the URL is not a valid URI, so a
		// malformed link fails while the message is being built.
		return Component.literal(label).withStyle(style -> style.withColor(ChatFormatting.AQUA)
				.withUnderlined(true)
				.withClickEvent(new ClickEvent.OpenUrl(java.net.URI.create(url)))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
	}
}
