// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.server;

import net.minecraft.server.players.NameToIdCache;

public record Services(NameToIdCache nameToIdCache) {
}
