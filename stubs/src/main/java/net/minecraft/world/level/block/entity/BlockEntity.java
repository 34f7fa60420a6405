// Stand-in for Minecraft's BlockEntity: the data of a placed block; answers no capability unless a subclass does.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity implements ICapabilityProvider {
    private final BlockState blockState;
    private Level level;
    private BlockPos pos;

    /** A block entity of a plain block (host call). */
    public BlockEntity() { this(new Block().defaultBlockState()); }

    /** A block entity of the given block state, e.g. a ChestBlock's (host call). */
    public BlockEntity(BlockState blockState) { this.blockState = blockState; }

    /** The block state (host call). */
    public BlockState getBlockState() { return blockState; }

    /** Called by the level when placed (stand-in side). */
    public void setPlaced(Level level, BlockPos pos) { this.level = level; this.pos = pos; }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }
}
