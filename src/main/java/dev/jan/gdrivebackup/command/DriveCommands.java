/*
 * Runs the Google Drive commands that need the network: starting a device-code authorization,
 * resetting it, and listing uploaded backups. Each command checks its precondition on the calling
 * thread and returns at once. The network work then runs on a named virtual thread, and every chat
 * reply from that thread goes through send so that it reaches the player on the server thread. The
 * two authorization commands share the PENDING slot: auth swaps in a fresh attempt and cancels the
 * one it replaced, and reset empties the slot and cancels its occupant. A finishing flow clears
 * the slot only if it still holds that flow's own attempt.
 */
package dev.jan.gdrivebackup.command;

import com.mojang.brigadier.context.CommandContext;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.backup.BackupManager;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.drive.AuthCancelledException;
import dev.jan.gdrivebackup.drive.DriveClient;
import dev.jan.gdrivebackup.drive.GoogleAuth;
import dev.jan.gdrivebackup.util.Formatting;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * {@code /gdrive auth}, its reset and {@code /gdrive list}, all acting on the server-wide Google Drive
 * connection.
 */
final class DriveCommands
{
    /**
     * The auth flow in progress, or {@code null}. A newer {@code /gdrive auth} cancels the older flow,
     * and {@code /gdrive auth reset} cancels whatever is pending.
     */
    private static final AtomicReference<AuthAttempt> PENDING = new AtomicReference<>();

    /** The most backups listed in chat. */
    private static final int LIST_LIMIT = 10;

    private DriveCommands()
    {
    }

    /**
     * Identity for one pending device flow. Cancellation is a flag that the flow checks while it waits.
     */
    private static final class AuthAttempt
    {
        /**
         * Volatile because cancel is called from a command thread while isCancelled is polled from
         * the auth virtual thread. Without it, the waiting flow might never see the flag change.
         */
        private volatile boolean cancelled;

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }
    }

    /**
     * Returns 0 and starts no thread when the OAuth client is missing. Otherwise it returns 1
     * immediately, and the outcome arrives later in chat. The new attempt is published before the
     * thread starts, so a reset issued right afterwards already finds it and cancels it.
     */
    static int auth(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack source = ctx.getSource();
        GoogleAuth auth = GDriveBackupMod.instance().auth();

        if (!auth.isClientConfigured())
        {
            source.sendFailure(ChatFeedback.prefixed("The OAuth client is not set up yet, see /gdrive setup", ChatFormatting.RED));
            return 0;
        }

        AuthAttempt attempt = new AuthAttempt();
        // getAndSet swaps atomically, so when two auth commands race, each replaced attempt is
        // cancelled by exactly the command that displaced it.
        AuthAttempt previous = PENDING.getAndSet(attempt);
        if (previous != null)
        {
            previous.cancel();
            source.sendSystemMessage(ChatFeedback.prefixed("The previous code is no longer valid, here is a new one:", ChatFormatting.GRAY));
        }

        Thread.ofVirtual().name("GDriveBackup-Auth").start(() ->
        {
            try
            {
                GoogleAuth.DeviceCode code = auth.requestDeviceCode();
                // Checked after the device-code request because a newer auth or a reset may have
                // arrived while that request was in flight. Returning here keeps a stale code out
                // of chat, and the finally block still runs.
                if (attempt.isCancelled()) return;

                GDriveBackupMod.LOGGER.info(
                        "{} started the Google Drive authorization: open {} and enter {}",
                        source.getTextName(), code.verificationUrl(), code.userCode());

                send(source, ChatFeedback.prefixed("Open ", ChatFormatting.GRAY)
                        .append(ChatFeedback.link(code.verificationUrl(), code.verificationUrl()))
                        .append(Component.literal(" and enter ").withStyle(ChatFormatting.GRAY))
                        .append(copyable(code.userCode()))
                        .append(Component.literal(" (valid for " + code.expiresIn().toMinutes() + " minutes)").withStyle(ChatFormatting.GRAY)));

                // Waits for the user, stopping once this attempt is cancelled or the server shuts down.
                auth.awaitAuthorization(code,
                        () -> attempt.isCancelled() || !source.getServer().isRunning());

                // Reached only when awaitAuthorization returns normally. The account query made
                // afterwards supplies the email and quota that are shown in chat and recorded
                // through markVerified.
                DriveClient.About about = GDriveBackupMod.instance().uploader().about();
                // A negative limit means no quota. Otherwise free space is limit minus usage: for
                // example, a 15 GiB limit with 5 GiB used gives 10 GiB free, rendered by
                // Formatting.bytes.
                String quota = about.limit() < 0L
                        ? "unlimited"
                        : Formatting.bytes(about.limit() - about.usage()) + " free";
                SetupCommand.markVerified(about.email(), false);
                GDriveBackupMod.LOGGER.info("Google Drive connected as {}", about.email());
                send(source, ChatFeedback.prefixed("Google Drive connected: " + about.email()
                        + " (" + quota + "). ", ChatFormatting.GREEN)
                        .append(ChatFeedback.command("[Continue setup]", "/gdrive setup")));
            }
            catch (AuthCancelledException ignored)
            {
                GDriveBackupMod.LOGGER.info("Pending Google Drive authorization cancelled");
            }
            catch (IOException e)
            {
                // The raw exception message is passed through SetupCommand.explain, and the
                // explained text is what gets logged and shown.
                String message = SetupCommand.explain(e.getMessage());
                GDriveBackupMod.LOGGER.warn("Google Drive authorization failed: {}", message);
                send(source, ChatFeedback.prefixed("Authorization failed: " + message, ChatFormatting.RED));
            }
            finally
            {
                // Only drop the pointer we set, a newer attempt may own it by now.
                PENDING.compareAndSet(attempt, null);
            }
        });
        return 1;
    }

    /**
     * Wipes the stored authorization and cancels any pending flow, and revokes the grant at Google
     * (see {@link GoogleAuth#reset()}).
     */
    static int reset(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack source = ctx.getSource();
        // Cleared and cancelled on the command thread before the reset thread starts, so a waiting
        // flow's stop condition can trip while the reset's network work is still running. The
        // local pending is kept to pick the message below.
        AuthAttempt pending = PENDING.getAndSet(null);
        if (pending != null) pending.cancel();

        // Off-thread: the revoke is a network call that would otherwise block the server tick.
        Thread.ofVirtual().name("GDriveBackup-AuthReset").start(() ->
        {
            try
            {
                GoogleAuth.ResetResult result = GDriveBackupMod.instance().auth().reset();
                SetupCommand.markVerified(null, false);

                String message;
                ChatFormatting color = ChatFormatting.GREEN;
                // There are four outcomes: connected and revoked; connected but the revoke failed
                // (yellow); only a pending flow cancelled; or nothing to do (gray). A pending flow
                // shapes the message only when no authorization was stored.
                if (result.wasAuthorized() && result.revoked())
                {
                    message = "Google Drive disconnected and access revoked";
                }
                else if (result.wasAuthorized())
                {
                    message = "Google Drive disconnected; Google could not be reached to revoke access, you can remove it at myaccount.google.com/permissions";
                    color = ChatFormatting.YELLOW;
                }
                else if (pending != null)
                {
                    message = "Pending authorization cancelled";
                }
                else
                {
                    message = "Google Drive was not connected";
                    color = ChatFormatting.GRAY;
                }
                GDriveBackupMod.LOGGER.info("{} reset the Google Drive authorization: {}", source.getTextName(), message);
                send(source, ChatFeedback.prefixed(message + ". ", color).append(ChatFeedback.command("[Connect again]", "/gdrive auth")));
            }
            catch (IOException e)
            {
                // Any IOException thrown by reset ends up here. In that case markVerified is not
                // reached and no reconnect link is offered.
                GDriveBackupMod.LOGGER.error("Could not delete token.json", e);
                send(source, ChatFeedback.prefixed("Could not delete the token: " + e.getMessage(), ChatFormatting.RED));
            }
        });
        return 1;
    }

    static int list(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack source = ctx.getSource();
        BackupManager manager = GDriveBackupMod.instance().backups();
        if (manager == null)
        {
            source.sendFailure(ChatFeedback.prefixed("Backups are unavailable, check the server log", ChatFormatting.RED));
            return 0;
        }

        // Off-thread: this is a network call.
        Thread.ofVirtual().name("GDriveBackup-List").start(() ->
        {
            try
            {
                BackupConfig cfg = GDriveBackupMod.instance().config();
                List<DriveClient.DriveFile> files = GDriveBackupMod.instance().uploader()
                        .list(cfg.drive, manager.serverFolderName(cfg));
                if (files.isEmpty())
                {
                    send(source, ChatFeedback.prefixed("No backups in Google Drive yet", ChatFormatting.GRAY));
                    return;
                }

                // The count is the full list size, even though at most LIST_LIMIT lines follow.
                // For example, 25 files print "25 backup(s)" and then ten lines.
                send(source, ChatFeedback.prefixed(files.size() + " backup(s) in Google Drive, newest first:", ChatFormatting.GRAY));
                // Already newest-first from the client; only the first LIST_LIMIT are shown.
                for (DriveClient.DriveFile file : files.subList(0, Math.min(LIST_LIMIT, files.size())))
                {
                    MutableComponent line = Component.literal(" - " + file.name()
                            + " (" + Formatting.bytes(file.size()) + ") ")
                            .withStyle(ChatFormatting.GRAY);
                    // Files without a view link are still listed, just without the [open] link.
                    if (file.webViewLink() != null) line.append(ChatFeedback.link("[open]", file.webViewLink()));
                    send(source, line);
                }
            }
            catch (IOException e)
            {
                // Unlike auth, the exception message is shown here without being passed through
                // SetupCommand.explain.
                send(source, ChatFeedback.prefixed("Listing failed: " + e.getMessage(), ChatFormatting.RED));
            }
        });
        return 1;
    }

    /** The device code styled as click-to-copy. */
    private static MutableComponent copyable(String text)
    {
        // The click event copies the same text that is displayed, so the player can paste the code
        // on the verification page.
        return Component.literal(text).withStyle(style -> style.withColor(ChatFormatting.YELLOW).withBold(true)
                .withClickEvent(new ClickEvent.CopyToClipboard(text))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to copy"))));
    }

    private static void send(CommandSourceStack source, Component message)
    {
        // Background threads never send chat directly. execute queues the message on the server
        // thread, which is how the auth, reset and list threads deliver their replies.
        source.getServer().execute(() -> source.sendSystemMessage(message));
    }
}
