// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.world;

public enum InteractionResult {
    PASS
}
