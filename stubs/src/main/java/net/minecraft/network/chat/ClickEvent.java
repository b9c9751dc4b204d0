// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a chat text does. */
public sealed interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record OpenUrl(URI uri) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
