/*
 * Wires a dedicated-server mod that archives the world, uploads the archives to Google Drive and
 * reports results, hooking its parts into Fabric lifecycle, tick, join and command events.
 * SERVER_STARTING builds storage, auth, permissions and the chunk modification tracker, then loads
 * the config; SERVER_STARTED builds the backup manager and schedule only if that config loaded,
 * otherwise a later successful reload builds them. Config, permissions, manager and schedule live
 * in volatile fields read by commands and event handlers, while reloadConfig and updateConfig are
 * synchronized and both end in apply, which hands a fresh uploader to the running manager.
 * Stopping closes the schedule, waits for the manager, then flushes the tracker.
 */
package dev.jan.gdrivebackup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.jan.gdrivebackup.backup.BackupListener;
import dev.jan.gdrivebackup.backup.BackupManager;
import dev.jan.gdrivebackup.backup.BackupResult;
import dev.jan.gdrivebackup.command.BroadcastFeedback;
import dev.jan.gdrivebackup.command.ChatFeedback;
import dev.jan.gdrivebackup.command.GDriveCommand;
import dev.jan.gdrivebackup.command.SetupCommand;
import dev.jan.gdrivebackup.config.BackupConfig;
import dev.jan.gdrivebackup.config.JsonStore;
import dev.jan.gdrivebackup.config.StateStore;
import dev.jan.gdrivebackup.drive.DriveClient;
import dev.jan.gdrivebackup.drive.DriveUploader;
import dev.jan.gdrivebackup.drive.GoogleAuth;
import dev.jan.gdrivebackup.io.WriteGuard;
import dev.jan.gdrivebackup.notify.DiscordWebhook;
import dev.jan.gdrivebackup.perm.Node;
import dev.jan.gdrivebackup.perm.Permissions;
import dev.jan.gdrivebackup.prune.ModificationTracker;
import dev.jan.gdrivebackup.schedule.ScheduledBackups;
import dev.jan.gdrivebackup.util.Formatting;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GDriveBackupMod implements DedicatedServerModInitializer {
    public static final String MOD_ID = "gdrivebackup";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Passed to BackupManager.shutdown when the server stops.
     */
    private static final Duration SHUTDOWN_WAIT = Duration.ofSeconds(30);
    /** Former default root folder in Google Drive. */
    private static final String LEGACY_ROOT_FOLDER = "Minecraft Backups";

    /**
     * Assigned in onInitializeServer, so instance() returns null before the mod initializes.
     */
    private static GDriveBackupMod instance;

    /**
     * Holds config.json, state.json, token.json, permissions.json and modified-chunks.bin.
     */
    private final Path configDir = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
    /**
     * One client shared by GoogleAuth, every DriveClient and the Discord webhook; the 30 second
     * limit covers connecting only.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    /* Everything commands need; mutated by reload/update while they run, so volatile. */
    private volatile BackupConfig config;
    /**
     * Stays null until onServerStarted runs with a loaded config, which the stop and join paths
     * check.
     */
    private volatile BackupManager backups;
    /**
     * Stays null when permissions.json failed to load at startup.
     */
    private volatile Permissions permissions;
    private volatile ScheduledBackups schedule;

    private MinecraftServer server;
    private WriteGuard guard;
    private JsonStore store;
    private StateStore state;
    private GoogleAuth auth;
    /**
     * Replaced by every apply, so a reference held before a reload is the old uploader; the
     * manager is given the new one through setUploader.
     */
    private DriveUploader uploader;
    private DiscordWebhook discord;

    private ModificationTracker tracker;
    /**
     * Counts server ticks to space out the periodic tracker saves.
     */
    private int ticks;
    /**
     * True once SERVER_STARTED has fired, which tells apply that a first valid config arriving
     * later must build what startup skipped.
     */
    private volatile boolean started;

    public static GDriveBackupMod instance() {
        return instance;
    }

    public static String version() {
        return FabricLoader.getInstance().getModContainer(MOD_ID).map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public void onInitializeServer() {
        // Set before any handler is registered, so commands calling instance() find it.
        instance = this;

        // Commands are registered even when config.json is broken.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> GDriveCommand.register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTING.register(this::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> onServerStopping());

        // Each volatile field is read once into a local so the null check and the call see the
        // same object.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            Permissions p = permissions;
            if (p != null) {
                p.onJoin(handler.getPlayer());
            }
            ScheduledBackups s = schedule;
            if (s != null) {
                s.onPlayerActivity();
            }
            // The setup reminder is only sent once a config has loaded.
            if (config != null) {
                SetupCommand.remindOnJoin(handler.getPlayer());
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Permissions p = permissions;
            // Polled every tick; when permissions.json changed, clients are sent new command trees
            // so their suggestions match the new rules.
            if (p != null && p.reloadIfChanged()) {
                resendCommandTrees(server);
            }
            // With 6000 ticks this fires at ticks 6000, 12000 and so on; the save runs on a
            // virtual thread so disk writes never stall the tick, and tracker is null until the
            // server starts.
            if (++ticks % TRACKER_SAVE_TICKS == 0 && tracker != null) {
                Thread.ofVirtual().start(tracker::saveIfDirty);
            }
        });
    }

    /**
     * Every five minutes at 20 ticks per second.
     */
    private static final int TRACKER_SAVE_TICKS = 6000; // every five minutes at 20 TPS

    private void onServerStarting(MinecraftServer server) {
        this.server = server;
        Path worldDir = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();

        // Built in dependency order: the store needs the guard, and the state and auth stores need
        // the store.
        guard = new WriteGuard(List.of(worldDir));
        store = new JsonStore(guard);
        state = new StateStore(store, configDir.resolve("state.json"));
        auth = new GoogleAuth(http, store, configDir.resolve("token.json"));
        tracker = new ModificationTracker(configDir.resolve("modified-chunks.bin"), guard);
        try {
            // A failed read is logged and the server keeps going with whatever the tracker holds.
            tracker.load();
        } catch (IOException e) {
            LOGGER.error("Could not read modified-chunks.bin, starting with an empty set: {}", e.getMessage());
        }
        tracker.register(); // before any chunk saves, so it records from the first tick

        // If reload throws, the permissions field stays null, so the join and tick handlers skip
        // it.
        Permissions p = new Permissions(configDir.resolve("permissions.json"), store);
        try {
            p.reload();
            permissions = p;
        } catch (IOException e) {
            LOGGER.error("/gdrive is limited to the console until permissions.json is fixed: {}", e.getMessage());
        }

        try {
            // A failed load leaves config null, so onServerStarted returns early and the mod stays
            // idle until a reload succeeds.
            reloadConfig();
        } catch (IOException e) {
            LOGGER.error("GDrive Backup is disabled until config.json is fixed: {}", e.getMessage());
        }
    }

    private void onServerStarted(MinecraftServer server) {
        // Set before the config check so a later reload knows the server is already running.
        started = true;
        if (config == null) {
            return; // config failed; the warning has been logged
        }
        Path serverDir = server.getServerDirectory().toAbsolutePath().normalize();
        Path worldDir = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();

        // The supplier reads config on every call, so webhook changes apply without rebuilding;
        // the world folder name is passed along.
        discord = new DiscordWebhook(http, () -> config.discord, worldDir.getFileName().toString());

        // The zone falls back to the system default until the schedule exists.
        BackupManager manager = new BackupManager(server, serverDir, worldDir, guard, () -> config,
                () -> schedule != null ? schedule.zone() : ZoneId.systemDefault(), uploader, state);
        // Runs before the schedule is started below.
        manager.cleanupLeftovers();
        // When a backup begins, flush the modification set and notify the schedule.
        manager.setOnStart(this::noteBackupStarted);
        // Pruning reads a snapshot of the tracked chunks.
        manager.setTrackedChunks(tracker::snapshot);
        // Published only after its callbacks are set, so commands never see a half-configured
        // manager.
        backups = manager;

        // Scheduled runs report through scheduledListener and send warnings to Discord.
        ScheduledBackups s = new ScheduledBackups(manager, () -> config, state::get, this::scheduledListener, discord::warning);
        schedule = s;
        s.start();

        LOGGER.info("GDrive Backup ready, backing up {}", worldDir);
        if (SetupCommand.needsSetup()) {
            LOGGER.warn("Google Drive is not set up, backups are only stored locally. "
                    + "Run /gdrive setup (needs {}) to connect it.", Node.AUTH.id());
        }
    }

    /**
     * Closes the schedule first so it cannot start a backup while the manager is waiting to
     * finish.
     */
    private void onServerStopping() {
        ScheduledBackups s = schedule;
        if (s != null) {
            s.close();
        }
        BackupManager manager = backups;
        if (manager != null) {
            manager.shutdown(SHUTDOWN_WAIT);
        }
        // Persist anything recorded since the last periodic save.
        if (tracker != null) {
            tracker.saveIfDirty();
        }
    }

    /**
     * Loads config.json (creating it with defaults on first run), updates it on
     * disk if the root folder is migrated, and applies it. Called at startup and by reload.
     */
    public synchronized void reloadConfig() throws IOException {
        // Move to the new root folder only when the raw file predates the
        // serverAddress setting and still holds the old default.
        boolean legacyFolderLayout = isLegacyFolderLayout();
        BackupConfig loaded = store.loadOrCreate(configFile(), BackupConfig.class, BackupConfig::new);
        // Sanitized before the migration check so the folder name is compared in its normalized
        // form.
        loaded.sanitize();
        // The raw file was checked before loading, since only the raw JSON shows whether
        // serverAddress is absent; for example a drive section with no serverAddress and
        // rootFolderName "Minecraft Backups" is switched to the default of a new Drive and saved,
        // while a custom folder name is kept.
        if (legacyFolderLayout && loaded.drive.rootFolderName.equals(LEGACY_ROOT_FOLDER)) {
            loaded.drive.rootFolderName = new BackupConfig.Drive().rootFolderName;
            store.save(configFile(), loaded);
            LOGGER.info("Backups now go to {}/<server address> in Google Drive; earlier ones stay in {}",
                    loaded.drive.rootFolderName, LEGACY_ROOT_FOLDER);
        }
        apply(loaded);
    }

    /** True when config.json has a drive section without serverAddress. */
    private boolean isLegacyFolderLayout() {
        try {
            // A missing file is not legacy; loadOrCreate then writes fresh defaults.
            if (!Files.exists(configFile())) {
                return false;
            }
            JsonObject drive = JsonParser
                    .parseString(Files.readString(configFile()))
                    .getAsJsonObject().getAsJsonObject("drive");
            // A file with no drive section also counts as not legacy.
            return drive != null && !drive.has("serverAddress");
        } catch (IOException | RuntimeException e) {
            return false; // a broken file fails properly in loadOrCreate
        }
    }

    /**
     * Loads the current file and hands it to {@code change}, everything else as
     * it was, then saves and applies the result: the one idiom behind every
     * in-game setting that persists.
     */
    public synchronized BackupConfig updateConfig(Consumer<BackupConfig> change) throws IOException {
        // Starts from the file on disk rather than the in-memory config.
        BackupConfig updated = store.readIfExists(configFile(), BackupConfig.class);
        // A missing file starts from defaults.
        if (updated == null) {
            updated = new BackupConfig();
        }
        // Sanitizing before the change gives it normalized values, and again after so whatever it
        // set is normalized before saving.
        updated.sanitize();
        change.accept(updated);
        updated.sanitize();
        // Saved before applying, so if apply throws the file already holds the change.
        store.save(configFile(), updated);
        apply(updated);
        return updated;
    }

    private Path configFile() {
        return configDir.resolve("config.json");
    }

    private void apply(BackupConfig loaded) throws IOException {
        // A blank URL skips the check; a malformed one only logs a warning and is still applied.
        if (!loaded.discord.webhookUrl.isBlank() && !DiscordWebhook.isValidUrl(loaded.discord.webhookUrl)) {
            LOGGER.warn("discord.webhookUrl does not look like a Discord webhook URL");
        }
        // Credentials are trimmed before reaching auth.
        auth.configure(loaded.drive.clientId.trim(), loaded.drive.clientSecret.trim());
        uploader = new DriveUploader(new DriveClient(http, auth, loaded.drive.maxRetries), state);
        // Published after the new uploader exists.
        config = loaded;
        tracker.setEnabled(loaded.prune.trackPlayerChanges);

        BackupManager manager = backups;
        // With a running manager only the uploader is swapped; before SERVER_STARTED neither
        // branch runs, since onServerStarted will build everything.
        if (manager != null) {
            manager.setUploader(uploader);
        } else if (started) {
            // config.json was broken at startup, so what onServerStarted skipped is built now.
            onServerStarted(server);
            return;
        }
        ScheduledBackups s = schedule;
        if (s != null) {
            // Lets the running schedule pick up the new config.
            s.apply();
        }
    }

    // --- accessors for commands --------------------------------------------

    public BackupConfig config() {
        return config;
    }

    public GoogleAuth auth() {
        return auth;
    }

    public DriveUploader uploader() {
        // Replaced after each reload.
        return uploader;
    }

    public DiscordWebhook discord() {
        return discord;
    }

    public StateStore state() {
        return state;
    }

    public ScheduledBackups schedule() {
        // Null until the server has started with a loaded config.
        return schedule;
    }

    public BackupManager backups() {
        return backups;
    }

    public Permissions permissions() {
        return permissions;
    }

    /**
     * Resends command trees to everyone on the server. Needed after reloading
     * permissions.json, since client-side suggestions were computed already.
     */
    public void resendCommandTrees(MinecraftServer server) {
        // Only players online now are updated; later joiners get their trees when they join.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            server.getCommands().sendCommands(player);
        }
    }

    /** All the places a backup's results can go, adapted to where it was asked from. */
    public BackupListener listenerFor(CommandSourceStack source) {
        // Every backup logs and goes to Discord.
        BackupListener common = new LogListener().and(discord);
        // A player-run backup also reports in that player's chat, placed first in the chain;
        // console runs get log and Discord only.
        return source.getPlayer() == null ? common : new ChatFeedback(source).and(common);
    }

    private BackupListener scheduledListener() {
        // Scheduled backups also broadcast in game, with the permissions passed to decide who
        // hears it.
        return new LogListener().and(discord).and(new BroadcastFeedback(server, permissions));
    }

    /**
     * Saves the modification set in the background and tells the schedule that
     * a backup began, noting whether players are online.
     */
    private void noteBackupStarted() {
        // The save runs in the background so starting a backup is not delayed by disk writes.
        Thread.ofVirtual().start(tracker::saveIfDirty);
        ScheduledBackups s = schedule;
        if (s != null) {
            // Tells the schedule whether anyone was online when the backup began.
            s.onBackupStarted(server.getPlayerCount() > 0);
        }
    }

    /** Progress, results and failures. Attached to every backup. */
    private static final class LogListener implements BackupListener {
        @Override
        public void progress(String message) {
            LOGGER.info(message);
        }

        @Override
        public void completed(BackupResult result) {
            // One summary line with the archive name, duration, compressed and uncompressed sizes,
            // file count and how long saving was off.
            LOGGER.info("Backup {} finished in {}: {} ({} uncompressed, {} files, saving was off for {})",
                    result.archiveName(), Formatting.duration(result.duration()),
                    Formatting.bytes(result.archiveBytes()), Formatting.bytes(result.sourceBytes()),
                    result.files(), Formatting.duration(result.saveOffDuration()));
            // A link and an upload problem are checked separately, so a result can log either,
            // both or neither.
            if (result.driveLink() != null) {
                LOGGER.info("Uploaded to Google Drive: {}", result.driveLink());
            }
            if (result.uploadProblem() != null) {
                LOGGER.warn("Not uploaded to Google Drive: {}", result.uploadProblem());
            }
            // Each warning becomes its own log line.
            result.warnings().forEach(LOGGER::warn);
        }

        @Override
        public void failed(String message) {
            LOGGER.error("Backup failed: {}", message);
        }
    }
}
