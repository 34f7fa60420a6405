/*
 * Gatekeeping and audit logging for seal binding. canModify returns true only when the player,
 * level and position are non-null and every player and position check passes. logBind writes one
 * info line naming the seal type, dimension, position, player name and UUID, and the account the
 * seal was bound for.
 */
package com.elviza.logistics;

import com.mojang.logging.LogUtils;
import com.elviza.data.GlobalNodePos;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class SealAccess {
    public static final Logger LOGGER = LogUtils.getLogger();

    public static boolean canModify(ServerPlayer player, ServerLevel level, BlockPos pos) {

        if (player == null || level == null || pos == null) return false;

        if (!level.m_7966_(player, pos)) return false;

        if (level.m_7654_() != null
                && level.m_7654_().m_7762_(level, pos, player)) {
            return false;
        }

        if (!player.m_36326_()) return false;

        return true;
    }

    public static void logBind(String sealType, GlobalNodePos pos, ServerPlayer player, UUID holder) {
        LOGGER.info("[Monetary] {} seal bound at {} {} by {} ({}) for account {}",
                sealType,
                pos.getDimension(),
                pos.getPos(),
                player.m_7755_().getString(),
                player.m_20148_(),
                holder);
    }
}
