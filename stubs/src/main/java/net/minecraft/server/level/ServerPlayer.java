// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

/** A joined player in a level; what the server shows them is printed under their name. */
public final class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final NameAndId id;
    private ServerLevel level;

    public ServerPlayer(MinecraftServer server, NameAndId id, ServerLevel level) {
        this.server = server;
        this.id = id;
        this.level = level;
    }

    public NameAndId nameAndId() {
        return id;
    }

    public ServerLevel level() {
        return level;
    }

    /** Moves the player to a block of a level, the one they are in or another. */
    public void teleportTo(ServerLevel level, BlockPos pos) {
        this.level = level;
        this.position = pos;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level, this, id.name(), () -> server.permissionLevel(id.id()),
                text -> server.print("[" + id.name() + "] " + text));
    }
}
