/*
 * An item that binds itself to an account: when a ServerPlayer uses it, it writes that account's
 * UUID, the UUID as a string and the player's name into the stack's tag. It then sends a chat
 * message showing the account's formatted credit balance. The tooltip reads the same tag keys, so
 * a key renamed in one method must be renamed in the other.
 */
package com.elviza.market;

import com.elviza.compat.ftbteams.FTBTeamsCompat;
import com.elviza.data.MonetarySavedData;
import com.elviza.util.MonetaryFormat;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

public class MonetaryMarketItem extends Item {
    public MonetaryMarketItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The world check plus the ServerPlayer pattern limit the writes to one side; otherwise
        // the stack is returned with no tag changes.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            UUID accountId = FTBTeamsCompat.getAccountId(serverPlayer);
            CompoundTag nbt = stack.m_41784_();

            // Bind drive to the user's account on use
            nbt.m_128362_("ownerUUID", accountId);
            // The id is also kept as a string because the tooltip treats either this key or
            // ownerUUID as proof of binding.
            nbt.m_128359_("teamId", accountId.toString());
            // The tag puts replace earlier values, so using the item again rebinds it to the
            // current user.
            String teamName = serverPlayer.m_5446_().getString();
            nbt.m_128359_("teamName", teamName);

            // Report the account's current balance in the bind message
            MonetarySavedData data = MonetarySavedData.get(serverPlayer.m_9236_().m_7654_().m_129783_());
            long credits = data.getCredits(accountId);

            serverPlayer.m_5661_(
                    Component.m_237110_("message.monetary.market_drive_bound", teamName)
                            .m_7220_(Component.m_237113_(" (" + MonetaryFormat.formatCompact(credits) + " Cr)")
                            .m_130940_(ChatFormatting.GREEN)),
                    false);
        }

        // Both branches reach this line and return the same held stack.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Either mod id counts, so both registry names pass the check.
        boolean ae2Loaded = ModList.get().isLoaded("ae2") || ModList.get().isLoaded("appliedenergistics2");
        if (!ae2Loaded) {
            tooltip.add(Component.m_237115_("tooltip.monetary.market_drive_no_ae2").m_130940_(ChatFormatting.RED));
            return;
        }

        CompoundTag nbt = stack.m_41783_();
        boolean isBound = nbt != null && (nbt.m_128441_("ownerUUID") || nbt.m_128425_("teamId", 8)); // 8 is NBT_STRING
        // A stack with teamId but no teamName shows the holding line with an empty name.
        String teamName = (nbt != null && nbt.m_128441_("teamName")) ? nbt.m_128461_("teamName") : "";

        if (isBound) {
            tooltip.add(Component.m_237110_("tooltip.monetary.market_drive_holding", teamName).m_130940_(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.m_237115_("tooltip.monetary.market_drive_unbound").m_130940_(ChatFormatting.YELLOW));
        }

        // This description line is added whether the stack is bound or not, but never when the ae2
        // check fails.
        tooltip.add(Component.m_237115_("tooltip.monetary.market_drive_desc").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
