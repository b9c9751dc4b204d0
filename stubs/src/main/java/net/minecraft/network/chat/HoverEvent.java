// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.network.chat;

/** What hovering over a chat text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
