// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** A dimension id such as minecraft:the_nether; a bare name is in the minecraft namespace. */
public final class DimensionArgument implements ArgumentType<Identifier> {
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Identifier id = context.getArgument(name, Identifier.class);
        ServerLevel level = context.getSource().getServer().getLevel(id);
        if (level == null) {
            throw new CommandSyntaxException("Unknown dimension " + id);
        }
        return level;
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        String id = reader.readUnquotedString();
        if (id.isEmpty()) {
            throw new CommandSyntaxException("Expected a dimension");
        }
        return Identifier.parse(id);
    }
}
