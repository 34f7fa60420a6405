// Stand-in for Minecraft's Block: a block type with its default state.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    /** A block type (host call). */
    public Block() {}

    /** The block's default state (host call). */
    public BlockState defaultBlockState() { return defaultState; }

    // popResource: drops a stack on the ground at the position; kept nowhere here, only printed
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.m_41619_()) System.out.println("[drop] " + stack.m_41613_() + "x " + stack.m_41786_().getString() + " at " + pos);
    }
}
