// Stand-in for Brigadier, which no registry here serves: only what GDrive Backup and the stand-in server call.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The texts offered for the word being typed. */
public final class Suggestions {
    private final List<String> list;

    Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
