/*
 * Handles a client's request to buy or sell an item at market price. The packet carries an item
 * id, a quantity and a direction; encode and decode keep that field order. On the server, handle
 * checks the quantity, the listing and the item. Buying then charges the shared account and
 * delivers the items; selling counts and removes inventory stacks that pass isTradeableCommodity
 * and pays a bonus-adjusted amount. Each outcome is reported back through PacketHandler.
 */
package com.elviza.network;

import com.elviza.compat.ftbteams.FTBTeamsCompat;
import com.elviza.compat.kubejs.KubeJSCompat;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.data.TransactionRecord;
import com.elviza.economy.EconomyGuards;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client → Server: request to buy or sell a quantity of an item at the
 * current market price.
 */
public class MarketTradePacket {
    private final String itemId;
    private final int count;
    private final boolean isBuy;

    public MarketTradePacket(String itemId, int count, boolean isBuy) {
        // A null id becomes an empty string, so encode always has a string to write and the later
        // listing lookup gets a non-null key.
        this.itemId = itemId != null ? itemId : "";
        this.count = count;
        this.isBuy = isBuy;
    }

    /**
     * decode reads the same three fields in this order, so any added field must be written and
     * read at the same position in both.
     */
    public static void encode(MarketTradePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.itemId);
        buf.writeInt(msg.count);
        buf.writeBoolean(msg.isBuy);
    }

    public static MarketTradePacket decode(FriendlyByteBuf buf) {
        String id = buf.m_130277_();
        int count = buf.readInt();
        boolean buy = buf.readBoolean();
        return new MarketTradePacket(id, count, buy);
    }

    public static void handle(MarketTradePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run inline, so inventory and saved-data changes happen on
        // the server's main thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Zero, negative or oversized counts are dropped with no reply; the tighter per-item
            // limit below is the one that tells the player.
            if (msg.count <= 0 || msg.count > 6400) return;

            MonetarySavedData data = MonetarySavedData.get((ServerLevel) player.m_9236_());
            // Every balance read and write below is keyed by this account id rather than the
            // player's own UUID, and the HUD refresh goes to each online member returned for the
            // player's team.
            UUID owner = FTBTeamsCompat.getAccountId(player);
            MarketDatabase.Entry entry = MarketDatabase.get(msg.itemId);
            if (entry == null) {
                PacketHandler.sendToPlayer(new SyncCreditsPacket(
                        data.getCredits(owner),
                        Component.m_237115_("message.monetary.market.not_listed"), false), player);
                return;
            }
            // Fluid ids are rejected only after the listing check, so an unlisted fluid id gets
            // the not-listed message instead.
            if (msg.itemId.startsWith("fluid:")) {
                PacketHandler.sendToPlayer(new SyncCreditsPacket(
                        data.getCredits(owner),
                        Component.m_237115_("message.monetary.market.fluid_use_chute"), false), player);
                return;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(msg.itemId);
            if (rl == null) return;
            Item item = ForgeRegistries.ITEMS.getValue(rl);
            // An unresolved id or the air item ends the request without a reply.
            if (item == null || item == Items.f_41852_) return;

            Inventory inv = player.m_150109_();
            int maxStack = new ItemStack(item).m_41741_();
            // Unstackable items are limited to smaller orders.
            int maxOrder = maxStack == 1 ? 16 : 576;
            if (msg.count > maxOrder) {
                PacketHandler.sendToPlayer(new SyncCreditsPacket(
                        data.getCredits(owner),
                        Component.m_237110_("message.monetary.market.max_order", maxOrder), false), player);
                return;
            }

            if (msg.isBuy) {
                if (entry.buyPrice <= 0) return;
                MarketDatabase.TradeQuote quote = MarketDatabase.quoteBuy(entry, msg.count);
                long totalCost = quote.total;
                // Rejects a non-positive quote and a quote equal to Long.MAX_VALUE before any
                // credits move.
                if (totalCost <= 0 || totalCost >= Long.MAX_VALUE) return;

                // Credits are taken first; items are created only if the removal succeeded.
                if (data.removeCredits(owner, totalCost)) {
                    int remaining = msg.count;
                    while (remaining > 0) {
                        // Items are created in stack-sized batches, e.g. 100 items with a stack
                        // size of 64 gives batches of 64 and 36.
                        int batch = Math.min(remaining, maxStack);
                        ItemStack stack = new ItemStack(item, batch);
                        // A batch the inventory insert does not accept is handed to the player's
                        // fallback call instead.
                        if (!inv.m_36054_(stack)) player.m_7197_(stack, false, false);
                        remaining -= batch;
                    }
                    // The market is updated with the same quote that set the price, after the
                    // items have been handed out.
                    MarketDatabase.executePurchase(entry, quote);
                    data.recordTransaction(owner, "Buy: " + msg.count + "x " + entry.name,
                            -totalCost, TransactionRecord.TYPE_MARKET_BUY);
                    long newBalance = data.getCredits(owner);
                    for (ServerPlayer member : FTBTeamsCompat.getOnlineTeamMembers(player)) {
                        PacketHandler.sendToPlayer(new SyncHudPacket(newBalance,
                                data.getRP(owner), data.getReputation(owner),
                                -totalCost, 0L), member);
                    }
                    PacketHandler.sendToPlayer(new SyncCreditsPacket(newBalance,
                            Component.m_237110_("message.monetary.market.bought", msg.count, totalCost), true), player);
                    KubeJSCompat.postTradeEvent(player, msg.itemId, msg.count, totalCost, true);
                } else {
                    PacketHandler.sendToPlayer(new SyncCreditsPacket(data.getCredits(owner),
                            Component.m_237110_("message.monetary.not_enough_credits", totalCost), false), player);
                }
            } else {
                if (entry.sellPrice <= 0) return;
                int available = 0;
                // Only slots 0 to 35 are counted, and each stack must pass isTradeableCommodity,
                // so marked or modified stacks do not count toward the order.
                for (int i = 0; i < 36; i++) {
                    ItemStack stack = inv.m_8020_(i);
                    if (isTradeableCommodity(stack, item)) {
                        available += stack.m_41613_();
                    }
                }
                if (available < msg.count) {
                    PacketHandler.sendToPlayer(new SyncCreditsPacket(data.getCredits(owner),
                            Component.m_237115_("message.monetary.market.not_enough_items"), false), player);
                    return;
                }
                MarketDatabase.TradeQuote quote = MarketDatabase.quoteSell(entry, msg.count);
                long baseEarnings = quote.total;
                // The same bounds as on the buy side apply to the quoted base earnings before any
                // bonus.
                if (baseEarnings <= 0 || baseEarnings >= Long.MAX_VALUE) return;

                // Sell bonus: founded holding plus the division tier matching the entry's category.
                int miningTier = data.getDivisionTier(owner, "mining");
                int mfgTier = data.getDivisionTier(owner, "manufacturing");
                int techTier = data.getDivisionTier(owner, "technology");
                // The multiplier starts at 1.0, gains 0.05 for a founded holding, then 0.05 per
                // tier of the division matching the category; a founded holding with mining tier 2
                // selling a "raw" entry gives 1.0 + 0.05 + 0.10 = 1.15. Other categories get only
                // the holding bonus.
                double sellBonus = 1.0 + (data.isHoldingFounded(owner) ? 0.05 : 0);
                if ("raw".equalsIgnoreCase(entry.category)) {
                    sellBonus += miningTier * 0.05;
                } else if ("components".equalsIgnoreCase(entry.category)) {
                    sellBonus += mfgTier * 0.05;
                } else if ("technology".equalsIgnoreCase(entry.category)) {
                    sellBonus += techTier * 0.05;
                }
                long finalEarnings = EconomyGuards.applySellBonus(baseEarnings, sellBonus);

                // Remove the sold items from the main inventory slots.
                int remaining = msg.count;
                // Stacks are taken in slot order from the same slots, using the same test as the
                // count above, so the earlier availability check means remaining reaches zero
                // here.
                for (int i = 0; i < 36 && remaining > 0; i++) {
                    ItemStack stack = inv.m_8020_(i);
                    if (isTradeableCommodity(stack, item)) {
                        int take = Math.min(remaining, stack.m_41613_());
                        // The stack is shrunk in place, so the change shows up in the player's
                        // inventory.
                        stack.m_41774_(take);
                        remaining -= take;
                    }
                }
                // Market state is updated with the quote, while the player is credited the
                // bonus-adjusted amount.
                MarketDatabase.executeSale(entry, quote);
                data.addCredits(owner, finalEarnings);
                data.addStatMarket(owner, finalEarnings);
                data.recordTransaction(owner, "Sell: " + msg.count + "x " + entry.name,
                        finalEarnings, TransactionRecord.TYPE_MARKET_SELL);
                long newBalance = data.getCredits(owner);
                for (ServerPlayer member : FTBTeamsCompat.getOnlineTeamMembers(player)) {
                    PacketHandler.sendToPlayer(new SyncHudPacket(newBalance,
                            data.getRP(owner), data.getReputation(owner),
                            finalEarnings, 0L), member);
                }
                PacketHandler.sendToPlayer(new SyncCreditsPacket(newBalance,
                        Component.m_237110_("message.monetary.market.sold", msg.count, finalEarnings), true), player);
                KubeJSCompat.postTradeEvent(player, msg.itemId, msg.count, finalEarnings, false);
            }
        });
        // The packet is marked handled straight away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * True for items the direct market may trade freely: matches by {@link Item}
     * and excludes anything with a bar shown, damage, a BlockEntityTag,
     * enchantments, or a custom display name.
     */
    public static boolean isTradeableCommodity(ItemStack stack, Item target) {
        // Null or empty stacks never match.
        if (stack == null || stack.m_41619_()) return false;
        if (!stack.m_150930_(target)) return false;
        if (stack.m_41763_()) return false;
        // Only a damageable stack with damage above zero is refused; an undamaged tool still
        // passes this check.
        if (stack.m_41768_() && stack.m_41773_() > 0) return false;
        // Any stack whose NBT carries enchantments or a BlockEntityTag
        // is treated as a one-off.
        if (stack.m_41783_() != null) {
            CompoundTag tag = stack.m_41783_();
            if (tag.m_128425_("BlockEntityTag", 10)) return false;
            if (tag.m_128425_("Enchantments", 9)) return false;
            if (tag.m_128425_("StoredEnchantments", 9)) return false;
        }
        // A stack with a custom name is refused even if its tag checks passed.
        if (stack.m_41788_()) return false;
        return true;
    }
}
