// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A dimension of the running world; noSave keeps it from being written. */
public final class ServerLevel extends Level {
    public boolean noSave;

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }
}
