// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft;

public record WorldVersion(String name) {
}
