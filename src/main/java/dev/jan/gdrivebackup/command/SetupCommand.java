/*
 * Builds the setup subcommand tree and renders a five-step chat checklist whose state is read from
 * the loaded config, the auth object and the persisted mod state on every call. The clientid and
 * secret branches write into the config through save, which then redraws the checklist. Test
 * queries Drive on a virtual thread, records success through markVerified, and hands every reply
 * back to the server thread; step 5 only turns green after that. The join reminder combines
 * needsSetup with the dismissed flag in state, which dismiss sets and persists.
 */
package dev.jan.gdrivebackup.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.backup.BackupManager;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.ModState;
import dev.jan.gdrivebackup.config.StateStore;
import dev.jan.gdrivebackup.drive.DriveClient;
import dev.jan.gdrivebackup.drive.GoogleAuth;
import dev.jan.gdrivebackup.perm.Node;
import dev.jan.gdrivebackup.perm.Permissions;
import dev.jan.gdrivebackup.util.Formatting;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /gdrive setup} — a guided walkthrough for connecting Google Drive,
 * built from clickable chat text (see {@link #show}): a checklist of steps,
 * links into the Google Cloud console, and run-command buttons for the next step.
 * The branch requires the {@code auth} permission node.
 */
public final class SetupCommand {

    /**
     * Console pages opened by the link buttons in steps 1 to 3; package-private so other classes
     * in this package can reuse them.
     */
    static final String CLOUD_PROJECT_URL = "https://console.cloud.google.com/projectcreate";
    static final String DRIVE_API_URL =
            "https://console.cloud.google.com/apis/library/drive.googleapis.com";
    static final String CONSENT_URL =
            "https://console.cloud.google.com/apis/credentials/consent";
    static final String CREDENTIALS_URL =
            "https://console.cloud.google.com/apis/credentials/oauthclient";

    /** An OAuth client id looks like {@code <project-number>-<random>.apps.googleusercontent.com}. */
    private static final Pattern CLIENT_ID =
            Pattern.compile("\\d+-[a-z0-9]+\\.apps\\.googleusercontent\\.com");

    /**
     * Only static members, so no instance is ever created.
     */
    private SetupCommand() {
    }

    /**
     * The requires check sits on the setup literal itself, so clientid, secret, test and dismiss
     * all inherit the auth permission check. greedyString consumes the rest of the input, spaces
     * included, and the setters trim it.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("setup")
                .requires(s -> GDriveCommand.has(s, Node.AUTH))
                .executes(c -> show(c.getSource()))
                .then(Commands.literal("clientid")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .executes(SetupCommand::setClientId)))
                .then(Commands.literal("secret")
                        .then(Commands.argument("secret", StringArgumentType.greedyString())
                                .executes(SetupCommand::setSecret)))
                .then(Commands.literal("test")
                        .executes(c -> test(c.getSource())))
                .then(Commands.literal("dismiss")
                        .executes(c -> dismiss(c.getSource())));
    }

    /**
     * {@code true} when Google Drive uploads are enabled but the OAuth client
     * is not configured or the account is not authorized yet.
     */
    public static boolean needsSetup() {
        // Returns false while config is null, so no reminder goes out before configuration is
        // loaded. For example, with drive.enabled true, a configured client and no authorization,
        // the result is true.
        GDriveBackupMod mod = GDriveBackupMod.instance();
        BackupConfig cfg = mod.config();
        return cfg != null && cfg.drive.enabled
                && (!mod.auth().isClientConfigured() || !mod.auth().isAuthorized());
    }

    /**
     * Reminds a joining player with the {@code auth} permission that setup is
     * incomplete, unless the reminder was dismissed.
     */
    public static void remindOnJoin(ServerPlayer player) {
        GDriveBackupMod mod = GDriveBackupMod.instance();
        Permissions perms = mod.permissions();
        // The source is built from the joining player, so the permission check and the message
        // both target that player rather than the console.
        CommandSourceStack source = player.createCommandSourceStack();
        // needsSetup runs first; a null Permissions object or a missing auth node also suppresses
        // the reminder silently.
        if (!needsSetup() || mod.state().get().setupReminderDismissed
                || perms == null || !perms.has(source, Node.AUTH)) {
            return;
        }
        // Both buttons are passed enabled=true, so clicking them runs the command directly instead
        // of just filling the chat box.
        source.sendSystemMessage(ChatFeedback.prefixed(
                        "Backups are not uploaded yet because Google Drive is not set up. ",
                        ChatFormatting.YELLOW)
                .append(button("[Start setup]", "/gdrive setup",
                        "Show the setup steps", true))
                .append(" ")
                .append(button("[Don't remind me]", "/gdrive setup dismiss",
                        "Hide this message; /gdrive setup still works", true)));
    }

    // ---- the checklist ------------------------------------------------------------

    static int show(CommandSourceStack source) {
        GDriveBackupMod mod = GDriveBackupMod.instance();
        GoogleAuth auth = mod.auth();
        ModState state = mod.state().get();
        BackupConfig cfg = mod.config();
        // isBlank treats whitespace-only values as missing, the same as empty ones.
        boolean idSet = !cfg.drive.clientId.isBlank();
        boolean secretSet = !cfg.drive.clientSecret.isBlank();
        boolean clientSet = idSet && secretSet;
        boolean connected = auth.isAuthorized();
        // Being authorized is not enough; the last step needs a successful Drive check.
        boolean verified = connected && state.driveVerified;
        // Steps 1 to 3 share one flag because only the saved id and secret show that they were
        // done. Example: client set and connected but not verified gives 3 + 1 + 0 = 4 of 5.
        int done = (clientSet ? 3 : 0) + (connected ? 1 : 0) + (verified ? 1 : 0);

        send(source, ChatFeedback.prefixed(
                "Google Drive setup (" + done + " of 5 steps done)", ChatFormatting.WHITE));

        // Only adds a warning line with an enable button; the steps below are still listed and
        // evaluated as usual.
        if (!cfg.drive.enabled) {
            send(source, Component.literal(" Uploads are disabled (drive.enabled = false). ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(button("[Enable]", "/gdrive config set drive.enabled true",
                            "Turn uploads on", true)));
        }

        step(source, clientSet, "1. Create a Google Cloud project and enable the Google Drive API ",
                ChatFeedback.link("[New project]", CLOUD_PROJECT_URL).append(" ")
                        .append(ChatFeedback.link("[Drive API]", DRIVE_API_URL)));

        step(source, clientSet, "2. Set up the OAuth consent screen (user type External) and publish the app ",
                ChatFeedback.link("[Consent screen]", CONSENT_URL));
        // Indented gray note that belongs to step 2; it carries no status mark of its own.
        send(source, Component.literal(
                        "      Publishing matters: apps left in \"Testing\" lose access after 7 days.")
                .withStyle(ChatFormatting.GRAY));

        step(source, clientSet, "3. Create an OAuth client ID of type \"TVs and Limited Input devices\" ",
                ChatFeedback.link("[Create client]", CREDENTIALS_URL));
        // Status row for step 3. The id is shown shortened, and the secret is never echoed, only
        // reported as set or missing. The suggest buttons prefill the command with a trailing
        // space so the pasted value lands as the argument.
        send(source, Component.literal("      Client ID: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(idSet ? shorten(cfg.drive.clientId) : "missing")
                        .withStyle(idSet ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(" ").append(suggest(idSet ? "[Change]" : "[Enter]",
                        "/gdrive setup clientid ", "Paste the client ID after the command"))
                .append(Component.literal("   Secret: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(secretSet ? "set" : "missing")
                        .withStyle(secretSet ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(" ").append(suggest(secretSet ? "[Change]" : "[Enter]",
                        "/gdrive setup secret ", "Paste the client secret after the command")));

        // The Connect button is rendered disabled until both client values exist. A null
        // driveAccount shows plain "connected" without an account name.
        step(source, connected, "4. Connect your Google account ",
                connected
                        ? Component.literal("connected" + (state.driveAccount != null
                                ? " as " + state.driveAccount : "")).withStyle(ChatFormatting.GREEN)
                        : button("[Connect]", "/gdrive auth",
                                "Shows a code to enter on google.com/device", clientSet));

        // Test is only clickable once authorized, because the check needs a working token.
        step(source, verified, "5. Check the connection and create " + folderPath(cfg) + " ",
                verified
                        ? Component.literal("done").withStyle(ChatFormatting.GREEN)
                        : button("[Test]", "/gdrive setup test",
                                "Creates " + folderPath(cfg) + " in your Drive", connected));

        if (verified) {
            send(source, Component.literal(" All set. Backups upload to " + folderPath(cfg) + ". ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(button("[Back up now]", "/gdrive now", "Start a full backup", true)));
        }
        // Brigadier treats a positive return as success; the checklist always reports 1.
        return 1;
    }

    /**
     * Renders one row: a green check or red cross, then the text. Finished steps turn gray, so
     * pending white rows stand out.
     */
    private static void step(CommandSourceStack source, boolean done, String text, Component action) {
        send(source, Component.literal(done ? " \u2714 " : " \u2718 ")
                .withStyle(done ? ChatFormatting.GREEN : ChatFormatting.RED)
                .append(Component.literal(text).withStyle(done
                        ? ChatFormatting.GRAY : ChatFormatting.WHITE))
                .append(action));
    }

    // ---- collecting the two values ------------------------------------------------

    private static int setClientId(CommandContext<CommandSourceStack> context) {
        // The pattern demands lowercase letters and digits in the middle part. For example,
        // "123-abc.apps.googleusercontent.com" matches, while an uppercase letter there only
        // triggers the warning, and the value is still saved below.
        String id = StringArgumentType.getString(context, "id").trim();
        CommandSourceStack source = context.getSource();
        if (!CLIENT_ID.matcher(id).matches()) {
            send(source, ChatFeedback.prefixed(
                    "That does not look like an OAuth client ID (expected ...apps.googleusercontent.com), saving it anyway",
                    ChatFormatting.YELLOW));
        }
        return save(source, cfg -> cfg.drive.clientId = id, "Client ID saved");
    }

    private static int setSecret(CommandContext<CommandSourceStack> context) {
        String secret = StringArgumentType.getString(context, "secret").trim();
        return save(context.getSource(), cfg -> cfg.drive.clientSecret = secret, "Client secret saved");
    }

    /**
     * updateConfig applies the change. On IOException the failure is reported and 0 returned,
     * skipping the log line and the redraw. On success it logs who changed the client, not the
     * value, then returns show's result of 1.
     */
    private static int save(CommandSourceStack source, Consumer<BackupConfig> change,
                            String message) {
        try {
            GDriveBackupMod.instance().updateConfig(change);
        } catch (IOException e) {
            source.sendFailure(ChatFeedback.prefixed(
                    "Could not save the configuration: " + e.getMessage(), ChatFormatting.RED));
            return 0;
        }
        GDriveBackupMod.LOGGER.info("{} updated the Google OAuth client", source.getTextName());
        send(source, ChatFeedback.prefixed(message, ChatFormatting.GREEN));
        return show(source);
    }

    // ---- verification -------------------------------------------------------------

    static int test(CommandSourceStack source) {
        // backups() is null until the server has started, and the check needs it for the folder
        // name.
        GDriveBackupMod mod = GDriveBackupMod.instance();
        BackupManager manager = mod.backups();
        if (manager == null) {
            source.sendFailure(ChatFeedback.prefixed("The server has not finished starting", ChatFormatting.RED));
            return 0;
        }
        // Sent right away on the calling thread, before the network work begins.
        send(source, ChatFeedback.prefixed("Checking Google Drive...", ChatFormatting.GRAY));
        // Drive calls run on a virtual thread so network latency does not stall the server thread.
        // Every reply from inside goes back through sendLater or server.execute.
        Thread.ofVirtual().name("GDriveBackup-SetupTest").start(() -> {
            try {
                BackupConfig cfg = mod.config();
                DriveClient.About about = mod.uploader().about();
                // Listing the server folder makes the check cover folder access too, not only the
                // account query; its size becomes the backup count in the message.
                int backups = mod.uploader().list(cfg.drive, manager.serverFolderName(cfg)).size();
                // Runs on the virtual thread and is reached only when both calls succeed. The
                // failure path writes no state, so any earlier driveVerified value stays as it
                // was.
                markVerified(about.email(), true);
                // A negative limit is read as no quota. Example: a limit of 15 GiB with 5 GiB used
                // formats 10 GiB through Formatting.bytes plus " free".
                String quota = about.limit() < 0
                        ? "unlimited space"
                        : Formatting.bytes(about.limit() - about.usage()) + " free";
                sendLater(source, ChatFeedback.prefixed(
                        "Connected as " + about.email() + " (" + quota + ")"
                                + ", folder " + folderPath(cfg) + " is ready with " + backups + " backup(s)",
                        ChatFormatting.GREEN));
                // Redraws the checklist on the server thread so step 5 now shows done.
                source.getServer().execute(() -> show(source));
            } catch (IOException e) {
                sendLater(source, ChatFeedback.prefixed(
                        "Check failed: " + explain(e.getMessage()), ChatFormatting.RED));
            }
        });
        return 1;
    }

    private static int dismiss(CommandSourceStack source) {
        StateStore store = GDriveBackupMod.instance().state();
        // The flag is set in memory before saving, so remindOnJoin honors it even if the save
        // below fails, which is only logged.
        store.get().setupReminderDismissed = true;
        try {
            store.save();
        } catch (IOException e) {
            GDriveBackupMod.LOGGER.warn("Could not save state.json", e);
        }
        send(source, ChatFeedback.prefixed(
                "You won't be reminded on join anymore. /gdrive setup still shows the steps.",
                ChatFormatting.GRAY));
        return 1;
    }

    /** Stores the checked account and whether the Drive check succeeded. */
    public static void markVerified(String email, boolean verified) {
        // Mutates the shared ModState returned by store.get and then persists it. A failed save is
        // logged, not thrown, so callers continue either way.
        StateStore store = GDriveBackupMod.instance().state();
        ModState state = store.get();
        state.driveAccount = email;
        state.driveVerified = verified;
        try {
            store.save();
        } catch (IOException e) {
            GDriveBackupMod.LOGGER.warn("Could not save state.json", e);
        }
    }

    /** Google error names mapped to the console setting that fixes them. */
    public static String explain(String message) {
        // Checks run in order and the first match wins; unrecognized messages pass through
        // unchanged. Example: "invalid_client: Unauthorized" gets the copy-both-values hint
        // appended.
        if (message == null) {
            return "unknown error";
        }
        if (message.contains("invalid_client")) {
            return message + " (the client ID or secret is wrong; copy both again from the Google Cloud console)";
        }
        if (message.contains("unauthorized_client") || message.contains("invalid_scope")) {
            return message + " (the OAuth client must be of type \"TVs and Limited Input devices\")";
        }
        if (message.contains("accessNotConfigured") || message.contains("SERVICE_DISABLED")
                || message.contains("has not been used in project")) {
            return message + " (enable the Google Drive API for your project)";
        }
        if (message.contains("access_denied")) {
            return message + " (if the consent screen is in Testing, add your Google account as a test user or publish the app)";
        }
        return message;
    }

    /**
     * Uses "?" for the server folder while the backup manager is absent. Example: root "Backups"
     * and server folder "survival" give "Backups/survival".
     */
    static String folderPath(BackupConfig cfg) {
        BackupManager manager = GDriveBackupMod.instance().backups();
        return cfg.drive.rootFolderName + "/"
                + (manager == null ? "?" : manager.serverFolderName(cfg));
    }

    /**
     * Ids of up to 24 characters are shown whole. Longer ones keep the first 12 and last 8 around
     * "...", so a 40-character id displays as 23 characters.
     */
    private static String shorten(String id) {
        return id.length() <= 24 ? id
                : id.substring(0, 12) + "..." + id.substring(id.length() - 8);
    }

    // ---- components ---------------------------------------------------------------

    private static MutableComponent button(String label, String command, String hover, boolean enabled) {
        // A disabled button has no click or hover event, so it cannot run its command before its
        // prerequisite step is done.
        if (!enabled) {
            return Component.literal(label).withStyle(ChatFormatting.DARK_GRAY);
        }
        return Component.literal(label).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }

    /** Fills the chat box instead of sending, so the player can append the real value. */
    private static MutableComponent suggest(String label, String command, String hover) {
        // Unlike button, this uses SuggestCommand and has no disabled variant; both status rows
        // always offer it.
        return Component.literal(label).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent.SuggestCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }

    private static void send(CommandSourceStack source, Component message) {
        source.sendSystemMessage(message);
    }

    /**
     * Schedules the message on the server's executor; used for every reply produced on the test's
     * virtual thread.
     */
    private static void sendLater(CommandSourceStack source, Component message) {
        source.getServer().execute(() -> source.sendSystemMessage(message));
    }
}
