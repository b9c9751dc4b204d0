// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (matches(typed, value.toLowerCase(Locale.ROOT))) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values::iterator, builder);
    }

    /** What is typed starts the value, or one of its parts after a '.', '_', ':' or '/'. */
    private static boolean matches(String typed, String value) {
        for (int i = 0; i >= 0; i = nextPart(value, i)) {
            if (value.startsWith(typed, i)) {
                return true;
            }
        }
        return false;
    }

    private static int nextPart(String value, int from) {
        for (int i = from; i < value.length(); i++) {
            if (".:_/".indexOf(value.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return -1;
    }
}
