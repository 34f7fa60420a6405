// Stand-in for Minecraft's EntityArgument: a player argument (name or @s/@p) resolved among the online players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    // player
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    // getPlayer
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only an optional @ and one unquoted word are read, so bracketed selector options such as
        // @p[...] are not parsed here, unlike the game.
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        reader.readUnquotedString();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty() || text.equals("@")) throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        return new EntitySelector(text);
    }
}
