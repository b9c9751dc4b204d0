// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("stand-in");

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
