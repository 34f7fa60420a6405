// Stand-in for Minecraft's EntitySelector: a player name or @s/@p, resolved against the online players.
package net.minecraft.commands.arguments.selector;

import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String target;

    public EntitySelector(String target) { this.target = target; }

    /** The single player this selector names (stand-in side). */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found = null;
        // Unlike the game, @p from a source that is not a player takes the first online player,
        // not the one nearest the source.
        if (target.equals("@s") || target.equals("@p")) {
            if (source.m_81373_() instanceof ServerPlayer self) found = self;
            else if (target.equals("@p") && !online.isEmpty()) found = online.get(0);
        } else if (target.equals("@r") && !online.isEmpty()) {
            found = online.get(new java.util.Random().nextInt(online.size()));
        } else if (!target.startsWith("@")) {
            found = source.m_81377_().m_6846_().getPlayerByName(target);
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
