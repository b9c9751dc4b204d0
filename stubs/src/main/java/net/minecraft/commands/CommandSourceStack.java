// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: the console or a player, with a permission level and where replies go. */
public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final String name;
    private final IntSupplier permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, String name,
                              IntSupplier permissionLevel, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** Null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public String getTextName() {
        return name;
    }

    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.nameAndId().name()).toList();
    }

    public boolean hasPermission(int level) {
        return permissionLevel.getAsInt() >= level;
    }

    public void sendSystemMessage(Component message) {
        output.accept(message.toConsoleString());
    }

    /** Failures are marked with a leading "! ". */
    public void sendFailure(Component message) {
        output.accept("! " + message.toConsoleString());
    }
}
