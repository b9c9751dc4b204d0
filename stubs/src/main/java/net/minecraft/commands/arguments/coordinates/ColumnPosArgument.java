// Stand-in for Minecraft, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ColumnPos;

/** Block coordinates x z. */
public final class ColumnPosArgument implements ArgumentType<ColumnPos> {
    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    public static ColumnPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ColumnPos.class);
    }

    @Override
    public ColumnPos parse(StringReader reader) throws CommandSyntaxException {
        int x = reader.readInt();
        reader.expectSpace();
        return new ColumnPos(x, reader.readInt());
    }
}
