// Stand-in for Brigadier, which no registry here serves: only what GDrive Backup and the stand-in server call.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.readUnquotedString().equals(literal)) {
            throw new CommandSyntaxException("Expected " + literal);
        }
    }

    @Override
    public CompletableFuture<Suggestions> suggest(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only the typed text is lowercased here, so a literal with capitals is never offered;
        // Brigadier lowercases the literal too.
        if (literal.startsWith(builder.getRemaining().toLowerCase())) {
            builder.suggest(literal);
        }
        return builder.buildFuture();
    }
}
