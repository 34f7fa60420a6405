// Stand-in for Minecraft's PlayerList: the players online on a server.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    // getPlayers
    public List<ServerPlayer> m_11314_() { return players; }

    /** The online player with this name (case-insensitive), or null (host call). */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.m_7755_().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
}
