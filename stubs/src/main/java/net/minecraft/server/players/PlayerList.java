// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Null when no player of that name, in any case, is online. */
    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.nameAndId().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
