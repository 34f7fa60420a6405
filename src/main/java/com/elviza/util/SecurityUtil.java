/*
 * Decides whether a server player may act on a target UUID, trying the player's own UUID, then the
 * FTBTeamsCompat account ID, then an operator-level check.
 */
package com.elviza.util;

import com.elviza.compat.ftbteams.FTBTeamsCompat;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class SecurityUtil {
    public static boolean isAuthorized(ServerPlayer player, UUID targetUuid) {
        if (player == null || targetUuid == null) return false;
        
        // 1. Direct Personal Access
        if (player.m_20148_().equals(targetUuid)) return true;
        
        // 2. Team/Party Access via FTB Teams
        UUID teamId = FTBTeamsCompat.getAccountId(player);
        // Calling equals on the non-null targetUuid means a null team ID just fails the
        // comparison.
        if (targetUuid.equals(teamId)) return true;
        
        // 3. Operator / Administrator Access
        if (player.m_20310_(2)) return true;

        return false;
    }
}
