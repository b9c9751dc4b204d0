// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.network.chat;

/** Chat text with a style and appended parts. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text, appended parts included. */
    String getString();

    /** The text as the stand-in console prints it: a part that can be clicked is followed by what clicking does. */
    String toConsoleString();
}
