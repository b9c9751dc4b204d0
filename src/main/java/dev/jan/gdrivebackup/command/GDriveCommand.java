/*
 * Builds the /gdrive command tree and implements the verbs that act locally: starting a backup,
 * reporting status, testing the webhook, reloading, and managing per-player permission nodes.
 * Every guarded branch calls has, which defers to the loaded Permissions and falls back to
 * owner-level non-player access while Permissions is absent; the root uses hasAny instead.
 * Commands that change what players may run end by resending the command trees so clients see the
 * change. Feedback goes through reply and fail, which return 1 and 0 as the Brigadier results.
 */
package dev.jan.gdrivebackup.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.backup.BackupManager;
import dev.jan.gdrivebackup.backup.BackupMode;
import dev.jan.gdrivebackup.backup.BackupStatus;
import dev.jan.gdrivebackup.perm.Node;
import dev.jan.gdrivebackup.schedule.ScheduledBackups;
import dev.jan.gdrivebackup.util.Formatting;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The chat face of the mod. This class holds the command tree, the simple verbs (now, status,
 * reload, ...) and the permission management; OAuth and the Drive listing live in
 * {@link DriveCommands}. The access rules share {@link #has} with everything else.
 */
public final class GDriveCommand
{
    /**
     * Formats both the next scheduled run and the last success, the latter after converting the
     * stored instant into the schedule's zone. The z pattern prints the zone name.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z");

    private GDriveCommand()
    {
    }

    /**
     * Brigadier evaluates each requires check per node. A bare "now" runs a pruned backup, the
     * same as "now pruned". The status branch has no requires of its own, so anyone who sees the
     * root can run it, while perm needs the ALL node. The player argument is a single word, while
     * node is greedy and takes the rest of the line.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.literal("gdrive")
            // The root stays visible to anyone holding any of its permissions.
            .requires(GDriveCommand::hasAny)
            .then(Commands.literal("now").requires(s -> has(s, Node.BACKUP))
                .executes(ctx -> startBackup(ctx, BackupMode.PRUNED))
                .then(Commands.literal("full").executes(ctx -> startBackup(ctx, BackupMode.FULL)))
                .then(Commands.literal("pruned").executes(ctx -> startBackup(ctx, BackupMode.PRUNED))))
            .then(Commands.literal("status").executes(GDriveCommand::status))
            .then(Commands.literal("list").requires(s -> has(s, Node.BACKUP)).executes(DriveCommands::list))
            .then(ConfigCommand.build())
            .then(SetupCommand.build())
            .then(Commands.literal("auth").requires(s -> has(s, Node.AUTH))
                .executes(DriveCommands::auth)
                .then(Commands.literal("reset").executes(DriveCommands::reset)))
            .then(Commands.literal("webhook").requires(s -> has(s, Node.CONFIG))
                .then(Commands.literal("test").executes(GDriveCommand::testWebhook)))
            .then(Commands.literal("reload").requires(s -> has(s, Node.CONFIG)).executes(GDriveCommand::reload))
            .then(Commands.literal("perm").requires(s -> has(s, Node.ALL))
                .then(Commands.literal("list").executes(GDriveCommand::listPermissions))
                .then(Commands.literal("grant")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(GDriveCommand::suggestPlayers)
                        .then(Commands.argument("node", StringArgumentType.greedyString())
                            .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                java.util.Arrays.stream(Node.values()).map(Node::id), b))
                            .executes(ctx -> grant(ctx, StringArgumentType.getString(ctx, "player"),
                                StringArgumentType.getString(ctx, "node"))))))
                .then(Commands.literal("revoke")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(listedNames(), b))
                        .then(Commands.argument("node", StringArgumentType.greedyString())
                            .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                GDriveBackupMod.instance().permissions()
                                    .nodesOf(StringArgumentType.getString(ctx, "player"))
                                    .stream().map(Node::id), b))
                            .executes(ctx -> revoke(ctx, StringArgumentType.getString(ctx, "player"),
                                StringArgumentType.getString(ctx, "node"))))))
                .then(Commands.literal("remove")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(listedNames(), b))
                        .executes(ctx -> removePermission(ctx, StringArgumentType.getString(ctx, "player")))))));
    }

    /** Before the permissions are loaded, only a non-player source with owner permission level passes. */
    static boolean has(CommandSourceStack source, Node node)
    {
        // Permissions is fetched afresh on every call, so the check switches to the loaded rules
        // as soon as they are available. Until then, any player is refused, whatever their
        // operator level.
        dev.jan.gdrivebackup.perm.Permissions perms = GDriveBackupMod.instance().permissions();
        return perms != null ? perms.has(source, node)
                : source.getPlayer() == null && Commands.hasPermission(Commands.LEVEL_OWNERS).test(source);
    }

    /** The root's visibility: any single permission grants entry to /gdrive. */
    private static boolean hasAny(CommandSourceStack source)
    {
        dev.jan.gdrivebackup.perm.Permissions perms = GDriveBackupMod.instance().permissions();
        // Before Permissions loads, root visibility falls back to has with ALL, so only the
        // owner-level non-player rule applies.
        return perms != null ? perms.hasAny(source) : has(source, Node.ALL);
    }

    private static List<String> listedNames()
    {
        // Entries recorded without a name show their UUID instead, so both suggestions and the
        // list output stay usable for them.
        return GDriveBackupMod.instance().permissions().listed().stream()
            .map(p -> p.name != null ? p.name : p.uuid).toList();
    }

    /** Online players first, then the listed players who are not online. */
    private static CompletableFuture<Suggestions> suggestPlayers(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder)
    {
        List<String> names = new ArrayList<>(ctx.getSource().getOnlinePlayerNames());
        // Listed names already present among the online names are skipped, so each name is
        // suggested once and online players keep their place at the front.
        listedNames().stream().filter(n -> !names.contains(n)).forEach(names::add);
        return SharedSuggestionProvider.suggest(names, builder);
    }

    private static int startBackup(CommandContext<CommandSourceStack> ctx, BackupMode mode)
    {
        CommandSourceStack source = ctx.getSource();
        BackupManager manager = GDriveBackupMod.instance().backups();
        if (manager == null) return fail(source, "Backups are unavailable, check the server log");
        // When start returns false, no backup begins, and this is reported as one already running.
        if (!manager.start(mode, GDriveBackupMod.instance().listenerFor(source)))
        {
            return fail(source, "A backup is already running");
        }
        return reply(source, "Starting " + mode.id() + " backup...", ChatFormatting.GRAY);
    }

    private static int status(CommandContext<CommandSourceStack> ctx)
    {
        GDriveBackupMod mod = GDriveBackupMod.instance();
        BackupManager manager = mod.backups();
        BackupStatus status = manager == null ? null : manager.status();

        // A missing manager and the IDLE phase both count as no backup running. A negative percent
        // is left out: for example, -1 prints only the phase label, while 42 appends " 42%".
        if (status != null && status.phase() != BackupStatus.Phase.IDLE)
        {
            int percent = status.percent();
            String elapsed = Formatting.duration(java.time.Duration.between(status.startedAt(), java.time.Instant.now()));
            reply(ctx.getSource(), "Backup running for " + elapsed + ": " + status.phase().label()
                    + (percent >= 0 ? " " + percent + "%" : ""), ChatFormatting.GRAY);
        }
        else
        {
            reply(ctx.getSource(), "No backup running", ChatFormatting.GRAY);
        }

        ScheduledBackups schedule = mod.schedule();
        // lastSuccess is a string parsed with Instant.parse. Without a schedule there is no zone
        // to render it in, so it shows as never.
        String last = mod.state() == null ? null : mod.state().get().lastSuccess;
        // A missing schedule gives "unknown", and an empty nextRun gives "not scheduled".
        String next = schedule == null ? "unknown"
                : schedule.nextRun().map(t -> t.format(WHEN)).orElse("not scheduled");
        String lastText = last == null || schedule == null ? "never"
                : java.time.Instant.parse(last).atZone(schedule.zone()).format(WHEN);
        reply(ctx.getSource(), "Last successful backup: " + lastText + ", next: " + next, ChatFormatting.GRAY);

        // Checked in order: uploads disabled, OAuth client missing, authorization missing, then
        // connected. The account is appended only when the state has recorded one.
        String drive = !mod.config().drive.enabled ? "uploads disabled"
                : !mod.auth().isClientConfigured() ? "not set up (/gdrive setup)"
                : !mod.auth().isAuthorized() ? "not connected (/gdrive setup)"
                : "connected" + (mod.state().get().driveAccount != null ? " as " + mod.state().get().driveAccount : "");
        return reply(ctx.getSource(), "Google Drive: " + drive + ", folder " + SetupCommand.folderPath(mod.config()), ChatFormatting.GRAY);
    }

    private static int testWebhook(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack source = ctx.getSource();
        dev.jan.gdrivebackup.notify.DiscordWebhook discord = GDriveBackupMod.instance().discord();
        if (discord == null) return fail(source, "The server has not finished starting");

        // The future may complete off the server thread, so execute moves the reply back onto it.
        // A null error means success; any other value is the text shown as the failure. The
        // command returns 1 before the test finishes.
        discord.test().thenAccept(error -> source.getServer().execute(() ->
        {
            if (error == null) reply(source, "Test message sent to Discord", ChatFormatting.GREEN);
            else fail(source, error);
        }));
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx)
    {
        try
        {
            // Config is reloaded before permissions. An IOException from either one skips
            // everything after it, so the command trees are resent only after both succeed.
            GDriveBackupMod.instance().reloadConfig();
            GDriveBackupMod.instance().permissions().reload();
            // Changed permissions change which commands players see, so the command trees are resent.
            GDriveBackupMod.instance().resendCommandTrees(ctx.getSource().getServer());
            return reply(ctx.getSource(), "Configuration reloaded", ChatFormatting.GREEN);
        }
        catch (IOException e)
        {
            return fail(ctx.getSource(), "Reload failed, keeping the previous configuration: " + e.getMessage());
        }
    }

    // ---- /gdrive perm ----

    private static int listPermissions(CommandContext<CommandSourceStack> ctx)
    {
        // Each entry is sent with sendSystemMessage directly, so only the header line carries the
        // prefix. A listed player with no nodes shows "nothing".
        List<dev.jan.gdrivebackup.config.PermissionsConfig.Player> players = GDriveBackupMod.instance().permissions().listed();
        if (players.isEmpty()) return reply(ctx.getSource(), "No players are listed", ChatFormatting.GRAY);

        reply(ctx.getSource(), "Listed players:", ChatFormatting.GRAY);
        for (dev.jan.gdrivebackup.config.PermissionsConfig.Player p : players)
        {
            ctx.getSource().sendSystemMessage(Component.literal(" " + (p.name != null ? p.name : p.uuid)
                    + ": " + (p.permissions.isEmpty() ? "nothing" : String.join(", ", p.permissions)))
                    .withStyle(ChatFormatting.WHITE));
        }
        return 1;
    }

    /**
     * Resolves a name to the player behind it, online or not: from the server's name cache off-thread,
     * finishing back on the server thread where feedback and reloads belong.
     */
    private static int grant(CommandContext<CommandSourceStack> ctx, String input, String nodeId)
    {
        CommandSourceStack source = ctx.getSource();
        Optional<Node> node = Node.byId(nodeId);
        if (node.isEmpty())
        {
            return fail(source, "Unknown permission " + nodeId + ", expected one of "
                    + String.join(", ", java.util.Arrays.stream(Node.values()).map(Node::id).toList()));
        }

        MinecraftServer server = source.getServer();
        // An exact online name match is resolved immediately to that player's name and UUID,
        // skipping the cache lookup.
        ServerPlayer online = server.getPlayerList().getPlayerByName(input);
        if (online != null)
        {
            return finishGrant(source, online.nameAndId(), node.get());
        }

        // Input that parses as a UUID is looked up by id; anything else is looked up by name. A
        // lookup that throws becomes an empty result. An empty result falls back to a NameAndId
        // built from the parsed UUID (null for a plain name) and the input as typed. An unknown
        // name is therefore still granted, and finishGrant notes the missing UUID.
        java.util.UUID uuid = dev.jan.gdrivebackup.perm.Permissions.parseUuid(input);
        CompletableFuture.supplyAsync(() -> uuid != null
                        ? server.services().nameToIdCache().get(uuid)
                        : server.services().nameToIdCache().get(input))
            .exceptionally(t -> Optional.empty())
            .thenAccept(found -> server.execute(() -> finishGrant(source,
                    found.orElseGet(() -> new net.minecraft.server.players.NameAndId(uuid, input)),
                    node.get())));
        return 1;
    }

    private static int finishGrant(CommandSourceStack source, net.minecraft.server.players.NameAndId id, Node node)
    {
        // When grant returns false the node was already held, so nothing changed and the trees are
        // not resent.
        if (!GDriveBackupMod.instance().permissions().grant(id, node))
        {
            return fail(source, id.name() + " already has " + node.id());
        }
        // The grantee's visible commands change with the new node.
        GDriveBackupMod.instance().resendCommandTrees(source.getServer());
        // A null id means the name was never resolved to a UUID, which covers the fallback case in
        // grant.
        String detail = id.id() == null ? " (UUID is filled in when they join)" : "";
        return reply(source, "Granted " + node.id() + " to " + id.name() + detail, ChatFormatting.GREEN);
    }

    private static int revoke(CommandContext<CommandSourceStack> ctx, String input, String nodeId)
    {
        Optional<Node> node = Node.byId(nodeId);
        if (node.isEmpty()) return fail(ctx.getSource(), "Unknown permission " + nodeId);
        // The input is passed as typed, without the name or UUID lookup that grant performs. A
        // false result is reported as the player not holding that node.
        if (!GDriveBackupMod.instance().permissions().revoke(input, node.get()))
        {
            return fail(ctx.getSource(), input + " does not have " + node.get().id());
        }
        GDriveBackupMod.instance().resendCommandTrees(ctx.getSource().getServer());
        return reply(ctx.getSource(), "Revoked " + node.get().id() + " from " + input, ChatFormatting.GREEN);
    }

    private static int removePermission(CommandContext<CommandSourceStack> ctx, String input)
    {
        // A false result means the player is not listed. On success the trees are resent, because
        // the player's visible commands shrink.
        if (!GDriveBackupMod.instance().permissions().remove(input)) return fail(ctx.getSource(), input + " is not listed");
        GDriveBackupMod.instance().resendCommandTrees(ctx.getSource().getServer());
        return reply(ctx.getSource(), input + " no longer has any /gdrive permission", ChatFormatting.GREEN);
    }

    // ---- feedback ----

    private static int reply(CommandSourceStack source, String message, ChatFormatting color)
    {
        // Returns 1 so that callers can return reply(...) directly as the Brigadier success count.
        source.sendSystemMessage(ChatFeedback.prefixed(message, color));
        return 1;
    }

    private static int fail(CommandSourceStack source, String message)
    {
        // Returns 0, the Brigadier result for a failed command, after sending through sendFailure
        // so the message is shown as an error.
        source.sendFailure(ChatFeedback.prefixed(message, ChatFormatting.RED));
        return 0;
    }
}
