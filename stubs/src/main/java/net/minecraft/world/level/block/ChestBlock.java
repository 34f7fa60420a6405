// Stand-in for Minecraft's ChestBlock: a chest, whose container is its block entity (no double chests here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block {
    // getContainer
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is ignored here; Minecraft returns null for a blocked chest when it is
        // false.
        return level.m_7702_(pos) instanceof Container container ? container : null;
    }
}
