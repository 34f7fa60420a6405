// Stand-in for FTB Teams' TeamManager: party teams created by the host, and each player's own team.
package dev.ftb.mods.ftbteams.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class TeamManager {
    private final Map<UUID, Team> partyOfPlayer = new ConcurrentHashMap<>();

    TeamManager() {
    }

    // A party member gets the party; anyone else gets their own player team (id = their UUID, not a party).
    public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        if (player == null) return Optional.empty();
        Team party = partyOfPlayer.get(player.m_20148_());
        return Optional.of(party != null ? party : new Team(player.m_20148_(), player.m_7755_().getString(), false));
    }

    // Host side: create a party team with a fresh id; members leave any party they were in.
    public Team createPartyTeam(String name, UUID... members) {
        Team team = new Team(UUID.randomUUID(), name, true);
        for (UUID m : members) partyOfPlayer.put(m, team);
        return team;
    }

    // Host side: disband every party.
    public void clearTeams() {
        partyOfPlayer.clear();
    }
}
