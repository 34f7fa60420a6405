// Stand-in for Minecraft's ServerPlayer: a player on the server with its permission level; the host plays its clicks.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int permissionLevel;

    /** A player of the server standing in the level, with a permission level (4 = operator) (host call). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
        setPos(0.5, 64, 0.5);
    }

    // getServer
    @Override public MinecraftServer m_20194_() { return server; }

    // hasPermissions
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** Changes the permission level (host call). */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /** The command source of this player (host call). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this, permissionLevel); }

    /** Right-click in the air with the stack in the hand: the item's use; the hand gets the resulting stack (host call). */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(m_9236_(), this, hand);
        ItemStack after = result.getObject();
        setItemInHand(hand, after == null || after.m_41619_() ? ItemStack.f_41583_ : after);
        return result.getResult();
    }

    /**
     * Right-click on a block face with the main hand: posts PlayerInteractEvent.RightClickBlock; when no listener
     * cancels it the click goes on as a right-click in the air with the item (host call).
     */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(this, InteractionHand.MAIN_HAND, pos, face);
        if (MinecraftForge.EVENT_BUS.post(event)) return InteractionResult.SUCCESS;
        return useItem(InteractionHand.MAIN_HAND);
    }

    /** Breaks the block at a position: posts BlockEvent.BreakEvent and, unless canceled, removes its block entity (host call). */
    public boolean breakBlock(BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(m_9236_(), pos, m_9236_().m_8055_(pos), this);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        m_9236_().removeBlockEntity(pos);
        return true;
    }
}
