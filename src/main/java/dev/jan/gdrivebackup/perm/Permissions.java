package dev.jan.gdrivebackup.perm;

import dev.jan.gdrivebackup.GDriveBackupMod;
import dev.jan.gdrivebackup.config.JsonStore;
import dev.jan.gdrivebackup.config.PermissionsConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Who may use /gdrive, kept in permissions.json. The console passes at owner level, operators pass
 * while allowOps is on, and listed players pass with the node or ALL.
 */
public final class Permissions {

    private final Path file;
    private final JsonStore store;
    private volatile PermissionsConfig config = new PermissionsConfig();
    /** The file's modification time when it was last loaded or saved. */
    private FileTime loaded;

    public Permissions(Path file, JsonStore store) {
        this.file = file;
        this.store = store;
    }

    /** Reads the file, creating it with defaults when it is missing. A broken file throws. */
    public synchronized void reload() throws IOException {
        PermissionsConfig read = store.loadOrCreate(file, PermissionsConfig.class, PermissionsConfig::new);
        read.sanitize();
        config = read;
        loaded = Files.getLastModifiedTime(file);
    }

    /**
     * Reads the file again when it changed on disk since the last load; a broken edit is logged
     * and the grants in force stay. True when new grants took effect.
     */
    public synchronized boolean reloadIfChanged() {
        FileTime modified;
        try {
            modified = Files.getLastModifiedTime(file);
        } catch (IOException e) {
            return false;
        }
        if (modified.equals(loaded)) {
            return false;
        }
        try {
            reload();
            GDriveBackupMod.LOGGER.info("permissions.json changed, reloaded it");
            return true;
        } catch (IOException e) {
            // Not read again until it changes once more.
            loaded = modified;
            GDriveBackupMod.LOGGER.error("Keeping the previous permissions, permissions.json is broken: {}", e.getMessage());
            return false;
        }
    }

    /** A listed player gets their UUID, or their current name, from a join. */
    public synchronized void onJoin(ServerPlayer player) {
        NameAndId id = player.nameAndId();
        boolean changed = false;
        for (PermissionsConfig.Player p : config.players) {
            if (blank(p.uuid) && id.name().equalsIgnoreCase(p.name)) {
                p.uuid = id.id().toString();
                changed = true;
            } else if (id.id().equals(parseUuid(p.uuid)) && !id.name().equals(p.name)) {
                p.name = id.name();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    public boolean has(CommandSourceStack source, Node node) {
        boolean owner = Commands.hasPermission(Commands.LEVEL_OWNERS).test(source);
        ServerPlayer player = source.getPlayer();
        if (player == null || owner && config.allowOps) {
            return owner;
        }
        NameAndId id = player.nameAndId();
        return config.players.stream()
                .filter(p -> blank(p.uuid) ? id.name().equalsIgnoreCase(p.name) : id.id().equals(parseUuid(p.uuid)))
                .anyMatch(p -> nodes(p).contains(Node.ALL) || nodes(p).contains(node));
    }

    public boolean hasAny(CommandSourceStack source) {
        return Arrays.stream(Node.values()).anyMatch(node -> has(source, node));
    }

    public List<PermissionsConfig.Player> listed() {
        return Collections.unmodifiableList(config.players);
    }

    public Set<Node> nodesOf(String player) {
        return entry(player).map(Permissions::nodes).orElse(Set.of());
    }

    /**
     * Adds the node to the player's entry, or to a new one; the id is null when the name was not
     * found, and the UUID then comes on join. False when the node is already held.
     */
    public synchronized boolean grant(NameAndId id, Node node) {
        PermissionsConfig.Player entry = config.players.stream()
                .filter(p -> id.id() != null && id.id().equals(parseUuid(p.uuid))
                        || (id.id() == null || blank(p.uuid)) && id.name().equalsIgnoreCase(p.name))
                .findFirst()
                .orElse(null);
        if (entry == null) {
            entry = new PermissionsConfig.Player(id.name(), id.id() == null ? null : id.id().toString());
            config.players.add(entry);
        } else if (nodes(entry).contains(node)) {
            return false;
        }
        entry.permissions.add(node.id());
        save();
        return true;
    }

    public synchronized boolean revoke(String player, Node node) {
        Optional<PermissionsConfig.Player> entry = entry(player);
        if (entry.isEmpty() || !entry.get().permissions.removeIf(id -> Node.byId(id).orElse(null) == node)) {
            return false;
        }
        save();
        return true;
    }

    public synchronized boolean remove(String player) {
        Optional<PermissionsConfig.Player> entry = entry(player);
        if (entry.isEmpty()) {
            return false;
        }
        config.players.remove(entry.get());
        save();
        return true;
    }

    /** The UUID, or null when the text is not one. */
    public static UUID parseUuid(String text) {
        if (text == null) {
            return null;
        }
        try {
            return UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The entry with that name, ignoring case, or that UUID text. */
    private Optional<PermissionsConfig.Player> entry(String player) {
        return config.players.stream()
                .filter(p -> player.equalsIgnoreCase(p.name) || player.equalsIgnoreCase(p.uuid))
                .findFirst();
    }

    private static Set<Node> nodes(PermissionsConfig.Player player) {
        return player.permissions.stream().map(Node::byId).flatMap(Optional::stream).collect(Collectors.toSet());
    }

    private void save() {
        try {
            store.save(file, config);
            loaded = Files.getLastModifiedTime(file);
        } catch (IOException e) {
            GDriveBackupMod.LOGGER.error("Could not save permissions.json: {}", e.getMessage());
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
