// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The names and ids of players the server has seen. */
public final class NameToIdCache {
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();

    public void add(NameAndId player) {
        byName.put(player.name().toLowerCase(Locale.ROOT), player);
    }

    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<NameAndId> get(UUID id) {
        return byName.values().stream().filter(p -> p.id().equals(id)).findFirst();
    }
}
