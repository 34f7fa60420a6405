// Stand-in for FTB Teams' Team: a party team or a player's own team.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public final class Team {
    private final UUID id;
    private final String name;
    private final boolean party;

    Team(UUID id, String name, boolean party) {
        this.id = id;
        this.name = name;
        this.party = party;
    }

    public UUID getId() {
        return id;
    }

    public boolean isPartyTeam() {
        return party;
    }

    public String getShortName() {
        return name;
    }
}
