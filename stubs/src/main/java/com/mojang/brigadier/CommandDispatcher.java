// Stand-in for Brigadier, which no registry here serves: only what GDrive Backup and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the registered command trees, runs a typed line through them and completes a partial
 * one. A branch whose requires() fails for the source does not exist for it.
 */
public final class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs {@code input} (no leading slash) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] error = {"Unknown or incomplete command: " + input};
        Match<S> match = parse(roots, new StringReader(input, 0), source, new HashMap<>(), error);
        if (match == null) {
            throw new CommandSyntaxException(error[0]);
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(ArgumentBuilder<S, ?> node, Map<String, Object> arguments) {
    }

    /** Tries each child from the reader's position; literals before arguments, backtracking. */
    private Match<S> parse(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source,
                           Map<String, Object> arguments, String[] error) {
        for (ArgumentBuilder<S, ?> child : visible(children, source)) {
            StringReader copy = new StringReader(reader.getString(), reader.getCursor());
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(copy, args);
                if (copy.canRead()) {
                    copy.expectSpace();
                    Match<S> deeper = parse(child.getChildren(), copy, source, args, error);
                    if (deeper != null) {
                        return deeper;
                    }
                } else if (child.getCommand() != null) {
                    return new Match<>(child, args);
                }
            } catch (CommandSyntaxException e) {
                if (!child.isLiteral()) {
                    error[0] = e.getMessage();
                }
            }
        }
        return null;
    }

    /** The completions of the last, partial word of {@code input}, as the source may see them. */
    public List<String> complete(String input, S source) {
        Set<String> result = new LinkedHashSet<>();
        complete(roots, new StringReader(input, 0), source, new HashMap<>(), result);
        return new ArrayList<>(result);
    }

    private void complete(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source,
                          Map<String, Object> arguments, Set<String> result) {
        for (ArgumentBuilder<S, ?> child : visible(children, source)) {
            StringReader copy = new StringReader(reader.getString(), reader.getCursor());
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(copy, args);
                if (copy.canRead()) {
                    copy.expectSpace();
                    complete(child.getChildren(), copy, source, args, result);
                    continue;
                }
            } catch (CommandSyntaxException e) {
                // the word is still being typed
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(reader.getString(), reader.getCursor());
            try {
                result.addAll(child.suggest(new CommandContext<>(source, args), builder)
                        .join().getList());
            } catch (CommandSyntaxException | RuntimeException e) {
                // a provider that fails offers nothing
            }
        }
    }

    /** The children the source may use, literals first. */
    private List<ArgumentBuilder<S, ?>> visible(List<ArgumentBuilder<S, ?>> children, S source) {
        List<ArgumentBuilder<S, ?>> visible = new ArrayList<>(children.stream().filter(ArgumentBuilder::isLiteral).toList());
        children.stream().filter(c -> !c.isLiteral()).forEach(visible::add);
        visible.removeIf(c -> !c.getRequirement().test(source));
        return visible;
    }
}
