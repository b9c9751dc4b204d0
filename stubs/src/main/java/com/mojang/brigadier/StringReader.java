// Stand-in for Brigadier, which no registry here serves: only what GDrive Backup and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A typed line and how far it has been read. */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String word = readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Expected a whole number, found '" + word + "'");
        }
    }

    /** Skips the single space that separates two arguments. */
    public void expectSpace() throws CommandSyntaxException {
        if (!canRead() || string.charAt(cursor) != ' ') {
            throw new CommandSyntaxException("Expected a space at position " + cursor);
        }
        cursor++;
    }
}
