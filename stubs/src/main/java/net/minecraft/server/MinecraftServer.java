// Stand-in for Minecraft's dedicated server, which no registry here serves: it loads the mods from
// their fabric.mod.json, fires Fabric's events and runs typed lines, doing the host's part and no more.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.NameToIdCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dedicated server without a game: a server thread that runs queued tasks and ticks 20 times a
 * second, three levels, players who join by a typed line, and the command tree.
 */
public class MinecraftServer {
    static {
        // Logs and command replies share standard output, in the order they happen.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("server");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final String[] LEVELS = {"overworld", "the_nether", "the_end"};

    private final Path serverDir;
    private final Path worldDir;
    private final String localIp;
    private final int port;
    private final Map<Identifier, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Services services = new Services(new NameToIdCache());
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final Thread thread = new Thread(this::runServer, "Server thread");
    private volatile boolean running;

    private MinecraftServer(Path serverDir, Properties properties) throws IOException {
        this.serverDir = serverDir;
        this.worldDir = serverDir.resolve(properties.getProperty("level-name", "world"));
        this.localIp = properties.getProperty("server-ip", "");
        this.port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        for (String name : LEVELS) {
            Identifier id = new Identifier("minecraft", name);
            Files.createDirectories(worldDir.resolve("dimensions").resolve("minecraft").resolve(name));
            levels.put(id, new ServerLevel(new ResourceKey<>(id)));
        }
    }

    /** Starts a server in {@code serverDir} and returns once its mods saw SERVER_STARTED. */
    public static MinecraftServer start(Path serverDir) throws IOException {
        Path dir = serverDir.toAbsolutePath().normalize();
        Properties properties = new Properties();
        Path file = dir.resolve("server.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        MinecraftServer server = new MinecraftServer(dir, properties);
        Event.clearAll();
        FabricLoader loader = FabricLoader.load(dir);
        loader.getEntrypoints("server", DedicatedServerModInitializer.class)
                .forEach(DedicatedServerModInitializer::onInitializeServer);
        // The build context argument is null here, where the game passes a real one.
        CommandRegistrationCallback.EVENT.invoker().register(server.commands.getDispatcher(), null,
                Commands.CommandSelection.DEDICATED);
        server.running = true;
        server.thread.start();
        server.started.join();
        return server;
    }

    private void runServer() {
        try {
            // The levels already exist when SERVER_STARTING fires here, whereas Fabric fires it
            // before any world is loaded.
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            LOGGER.info("Done, server folder {}; type a command, or stop", serverDir);
        } catch (RuntimeException e) {
            LOGGER.error("A mod failed while the server started", e);
        }
        started.complete(null);
        long nextTick = System.nanoTime();
        while (running) {
            // Only END_SERVER_TICK fires; Fabric's START_SERVER_TICK and its world tick events are
            // never fired here, and no level is ticked.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            nextTick += TICK_NANOS;
            for (long wait; running && (wait = nextTick - System.nanoTime()) > 0; ) {
                try {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) {
                        runTask(task);
                    }
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        // SERVER_STOPPED never fires here and nothing is saved on the way out, unlike the game,
        // which saves its worlds and then fires SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (Runnable task; (task = tasks.poll()) != null; ) {
            runTask(task);
        }
        LOGGER.info("Server stopped");
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("A task on the server thread failed", e);
        }
    }

    /** Stops ticking, fires SERVER_STOPPING on the server thread and waits for it to end. */
    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One typed console line, run on the server thread: a command (leading / optional), or a host
     * line standing for what players do. Returns once it ran.
     */
    public void input(String line) {
        String[] words = line.strip().split(" +");
        if (words[0].equals("stop")) {
            stop();
            return;
        }
        submit(() -> {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "leave" -> player(words[1]).ifPresent(p -> {
                    // No DISCONNECT event fires when a player leaves here, unlike Fabric, which
                    // fires it as the connection closes.
                    playerList.getPlayers().remove(p);
                    print(p.nameAndId().name() + " left the game");
                });
                case "op" -> {
                    NameAndId id = services.nameToIdCache().get(words[1]).orElse(offline(words[1]));
                    operators.add(id.id());
                    print("Made " + id.name() + " a server operator");
                }
                case "deop" -> {
                    NameAndId id = services.nameToIdCache().get(words[1]).orElse(offline(words[1]));
                    operators.remove(id.id());
                    print("Made " + id.name() + " no longer a server operator");
                }
                case "as" -> player(words[1]).ifPresent(p -> command(p.createCommandSourceStack(),
                        line.stripLeading().split(" +", 3)[2]));
                case "tp" -> player(words[1]).ifPresent(p -> {
                    ServerLevel level = words.length > 5 ? levels.get(Identifier.parse(words[5])) : p.level();
                    if (level == null) {
                        print("! No dimension " + words[5]);
                        return;
                    }
                    p.teleportTo(level, blockPos(words));
                    print("Teleported " + words[1] + " to " + words[2] + " " + words[3] + " " + words[4]
                            + " in " + level.dimension().identifier());
                });
                case "item" -> player(words[1]).ifPresent(p ->
                        UseItemCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND));
                case "break", "use", "interact", "attack" -> player(words[1]).ifPresent(p -> {
                    BlockPos pos = blockPos(words);
                    switch (words[0]) {
                        case "break" -> PlayerBlockBreakEvents.AFTER.invoker()
                                .afterBlockBreak(p.level(), p, pos, new BlockState(), null);
                        case "use" -> UseBlockCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND,
                                new BlockHitResult(pos, Direction.UP));
                        case "interact" -> UseEntityCallback.EVENT.invoker().interact(p, p.level(),
                                InteractionHand.MAIN_HAND, new StandingEntity(pos), null);
                        default -> AttackEntityCallback.EVENT.invoker().interact(p, p.level(),
                                InteractionHand.MAIN_HAND, new StandingEntity(pos), null);
                    }
                });
                default -> command(createCommandSourceStack(), line);
            }
        }).exceptionally(e -> {
            print("! Could not run \"" + line + "\": " + e.getCause());
            return null;
        }).join();
    }

    /** A command, or "tab" and a partial command to list what completes its last word. */
    private void command(CommandSourceStack source, String line) {
        if (line.startsWith("tab ")) {
            String partial = line.substring(4).replaceFirst("^/", "");
            List<String> completions = commands.getDispatcher().complete(partial, source);
            source.sendSystemMessage(Component.literal(
                    "Completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions))));
        } else {
            commands.performPrefixedCommand(source, line.strip());
        }
    }

    /** The block a host line names after the player: x y z. */
    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    /** An entity a player uses or attacks, standing at a block. */
    private static final class StandingEntity extends Entity {
        StandingEntity(BlockPos pos) {
            position = pos;
        }
    }

    private void join(String name) {
        if (playerList.getPlayerByName(name) != null) {
            return;
        }
        NameAndId id = offline(name);
        services.nameToIdCache().add(id);
        // Joining players always start in the overworld at Entity's fixed default block, where the
        // game uses their saved position or the world spawn.
        ServerPlayer player = new ServerPlayer(this, id, levels.values().iterator().next());
        playerList.getPlayers().add(player);
        print(name + " joined the game");
        // The packet sender given to JOIN is null here, whereas Fabric passes one that mods can
        // send through.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), null, this);
    }

    private Optional<ServerPlayer> player(String name) {
        ServerPlayer player = playerList.getPlayerByName(name);
        if (player == null) {
            print("! " + name + " is not online");
        }
        return Optional.ofNullable(player);
    }

    /** The id an offline-mode server gives a name. */
    private static NameAndId offline(String name) {
        return new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public synchronized void print(String text) {
        System.out.println(text);
    }

    /** Operators have owner level, everyone else none. */
    public int permissionLevel(UUID player) {
        // The op-permission-level in server.properties is not read here; the game gives operators
        // that level, 4 by default.
        return operators.contains(player) ? Commands.LEVEL_OWNERS : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, levels.values().iterator().next(), null, "Server",
                () -> Commands.LEVEL_OWNERS, this::print);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    public Path getServerDirectory() {
        return serverDir;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getPort() {
        return port;
    }

    public Services services() {
        return services;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(Identifier id) {
        return levels.get(id);
    }

    /** Queues a task for the server thread; the future completes once it ran. */
    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Queues even when called on the server thread, where the game's submit runs the task at
        // once.
        tasks.add(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    public void execute(Runnable task) {
        // Queues even on the server thread, where the game's execute runs the task at once.
        tasks.add(task);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * Saves every level whose saving is on, or every level when forced; the stand-in keeps no
     * chunks in memory, so there is nothing to write. True when any level was saved.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        boolean saved = false;
        for (ServerLevel level : levels.values()) {
            saved |= force || !level.noSave;
        }
        return saved;
    }
}
