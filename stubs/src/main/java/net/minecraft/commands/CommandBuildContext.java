// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.commands;

/** Handed to command registration; the stand-in has no registries to offer through it. */
public interface CommandBuildContext {
}
