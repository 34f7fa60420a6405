/*
 * Chooses which wallet a player uses and reads party data from FTB Teams when that mod is loaded.
 * Each team lookup runs only after isAvailable and swallows exceptions and linkage errors. It then
 * falls back to the player's own UUID, display name or the player alone, so callers work without
 * the mod. getAccountId honors a stored personal-wallet preference before it considers the party
 * team's id.
 */
package com.elviza.compat.ftbteams;

import com.elviza.data.MonetarySavedData;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Bridges FTB Teams party credentials with Monetary's wallet and party APIs.
 */
public class FTBTeamsCompat {

    public static boolean isAvailable() {
        // The ModList check comes first, so the FTB Teams API is reached only when the mod is
        // loaded.
        return ModList.get().isLoaded("ftbteams") && FTBTeamsAPI.api().isManagerLoaded();
    }

    /**
     * Returns the player's own UUID if they prefer their personal wallet, otherwise the team UUID
     * if the player is in a party, else their personal UUID.
     */
    public static UUID getAccountId(ServerPlayer player) {
        if (player == null) return null;
        try {
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                ServerLevel overworld = serverLevel.m_7654_().m_129783_();
                // The preference is always read from the overworld's saved data, whatever
                // dimension the player is in. Failures here are ignored and fall through to the
                // team lookup.
                if (overworld != null && MonetarySavedData.get(overworld).prefersPersonalWallet(player.m_20148_())) {
                    return player.m_20148_();
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (isAvailable()) {
            try {
                Optional<Team> teamOpt = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
                if (teamOpt.isPresent()) {
                    Team team = teamOpt.get();
                    // Only a party team's id replaces the player's own; a team of any other kind
                    // leaves the personal UUID in use.
                    if (team.isPartyTeam()) {
                        return team.getId();
                    }
                }
            } catch (Exception | LinkageError ignored) {
            }
        }
        return player.m_20148_();
    }

    public static boolean hasPartyTeam(ServerPlayer player) {
        if (player == null || !isAvailable()) return false;
        try {
            // Returns false when there is no team, the team is not a party, or the lookup throws.
            return FTBTeamsAPI.api().getManager().getTeamForPlayer(player).map(Team::isPartyTeam).orElse(false);
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /**
     * Returns the FTB party short name.
     * Falls back to the player's display name if not in a party.
     */
    public static String getTeamName(ServerPlayer player) {
        if (player == null) return "";
        if (isAvailable()) {
            try {
                Optional<Team> teamOpt = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
                if (teamOpt.isPresent()) {
                    Team team = teamOpt.get();
                    if (team.isPartyTeam()) {
                        return team.getShortName();
                    }
                }
            } catch (Exception | LinkageError ignored) {
            }
        }
        // Outside a party, or when the lookup fails, the name is the player's display name as
        // plain text.
        return player.m_5446_().getString();
    }

    /**
     * Resolves every online player in the sender's FTB party, including the sender.
     */
    public static List<ServerPlayer> getOnlineTeamMembers(ServerPlayer player) {
        List<ServerPlayer> members = new ArrayList<>();
        if (player == null) return members;
        // Adding the sender first keeps the list non-empty for a non-null player when the mod is
        // missing or there is no party.
        members.add(player);
        if (!isAvailable()) return members;
        try {
            Optional<Team> teamOpt = FTBTeamsAPI.api().getManager().getTeamForPlayer(player);
            if (teamOpt.isEmpty()) return members;
            Team team = teamOpt.get();
            if (!team.isPartyTeam()) return members;
            // Cleared because the scan over online players adds the sender again as a party
            // member, which would otherwise duplicate them.
            members.clear();
            for (ServerPlayer online : player.m_20194_().m_6846_().m_11314_()) {
                Optional<Team> otherTeam = FTBTeamsAPI.api().getManager().getTeamForPlayer(online);
                if (otherTeam.isPresent() && otherTeam.get().getId().equals(team.getId())) {
                    members.add(online);
                }
            }
        } catch (Exception | LinkageError ignored) {
        }
        return members;
    }
}
