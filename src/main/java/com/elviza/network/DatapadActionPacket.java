/*
 * Carries a datapad request from a client, where an action code selects one of five operations and
 * a target id names what it applies to. handle queues the work for the server thread, resolves the
 * player's account through the team layer and runs the chosen branch against the world's saved
 * data. Each branch validates first and spends or grants resources after its checks pass. Most
 * exits go through sendFeedback, which on failure tells only the actor, and on success resyncs the
 * whole account to every online team member.
 */
package com.elviza.network;

import com.elviza.compat.ftbteams.FTBTeamsCompat;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.data.TransactionRecord;
import com.elviza.economy.EconomyGuards;
import com.elviza.logistics.ProcurementManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class DatapadActionPacket {
    /**
     * Action codes on the wire; any other value matches no branch, and the packet is still marked
     * handled.
     */
    public static final int ACTION_RESEARCH = 1;
    public static final int ACTION_UPGRADE_DIVISION = 2;
    public static final int ACTION_DELIVER_CONTRACT = 3;
    public static final int ACTION_BUY_SHOP = 4;
    public static final int ACTION_FOUND_HOLDING = 5;

    private final int action;
    private final String targetId;
    private final int value;

    /**
     * A null targetId becomes an empty string, so encode always has a string to write and the id
     * lookups compare against a non-null value.
     */
    public DatapadActionPacket(int action, String targetId, int value) {
        this.action = action;
        this.targetId = targetId != null ? targetId : "";
        this.value = value;
    }

    /**
     * Field order (int, string, int) must match decode exactly, or every field after a mismatch is
     * misread.
     */
    public static void encode(DatapadActionPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.action);
        buf.m_130070_(msg.targetId);
        buf.writeInt(msg.value);
    }

    public static DatapadActionPacket decode(FriendlyByteBuf buf) {
        return new DatapadActionPacket(buf.readInt(), buf.m_130277_(), buf.readInt());
    }

    public static void handle(DatapadActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work runs later on the server thread, and the packet is marked handled right after
        // queuing, before that work runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            ServerLevel level = (ServerLevel) player.m_9236_();
            // Every branch reads and writes this saved data under the account id from
            // FTBTeamsCompat rather than the player's own UUID, so players mapped to one account
            // act on the same data.
            MonetarySavedData data = MonetarySavedData.get(level);
            UUID accountId = FTBTeamsCompat.getAccountId(player);

            if (msg.action == ACTION_RESEARCH) {
                MonetaryDatabase.Tech tech = MonetaryDatabase.TECHS.get(msg.targetId);
                if (tech == null) return;

                // Already learned?
                if (data.hasTech(accountId, tech.id)) {
                    sendFeedback(player, data, Component.m_237115_("message.monetary.research.already_done"), false);
                    return;
                }

                // Prerequisites
                if (tech.requires != null) {
                    // Prerequisites are checked in listed order, and only the first missing one is
                    // reported.
                    for (String reqId : tech.requires) {
                        if (!data.hasTech(accountId, reqId)) {
                            sendFeedback(player, data, Component.m_237110_("message.monetary.research.missing_prereq", reqId), false);
                            return;
                        }
                    }
                }

                // Reputation Requirement
                if (data.getReputation(accountId) < tech.rep) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.not_enough_rep", tech.rep), false);
                    return;
                }

                // Apply Research Modifier from Division Level
                int technologyTier = data.getDivisionTier(accountId, "technology");
                double rpDiscount = technologyTier * 0.05; // 5% discount per level
                // Each technology tier takes off 5%: tier 2 with rp 200 gives ceil(200 × 0.9) =
                // 180. The floor of 1 keeps the cost positive once tier 20 or higher would cancel
                // it or make it negative.
                long adjustedRpCost = Math.max(1, (long) Math.ceil(tech.rp * (1.0 - rpDiscount)));

                if (data.getRP(accountId) < adjustedRpCost) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.not_enough_rp", adjustedRpCost), false);
                    return;
                }

                // All checks passed - Execute!
                data.removeRP(accountId, adjustedRpCost);
                // RP was removed just above only after every check passed, so a refused research
                // costs nothing.
                data.unlockTech(accountId, tech.id);
                data.recordTransaction(accountId, "Research: " + tech.name, 0L, TransactionRecord.TYPE_RESEARCH);

                player.m_6330_(SoundEvents.f_11899_, SoundSource.PLAYERS, 0.8f, 1.2f);
                sendFeedback(player, data, Component.m_237110_("message.monetary.research.completed", tech.name), true);

            } else if (msg.action == ACTION_UPGRADE_DIVISION) {
                String divId = msg.targetId;
                if (divId == null || !MonetaryDatabase.DIVISIONS.contains(divId)) return;

                int currentTier = data.getDivisionTier(accountId, divId);
                int nextTier = currentTier + 1;

                // One tier table keyed by tier number serves every division; a missing next tier
                // is reported as the maximum.
                MonetaryDatabase.DivisionTier tier = MonetaryDatabase.DIVISION_TIERS.get(nextTier);
                if (tier == null) {
                    sendFeedback(player, data, Component.m_237115_("message.monetary.division.max_tier"), false);
                    return;
                }

                // Prereq Tech Check
                if (tier.tech != null && !tier.tech.isEmpty() && !data.hasTech(accountId, tier.tech)) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.requires_tech", tier.tech), false);
                    return;
                }

                // Rep Requirement
                if (data.getReputation(accountId) < tier.rep) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.not_enough_rep", tier.rep), false);
                    return;
                }

                // Cost check & Execution
                if (!data.removeCredits(accountId, tier.cost)) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.not_enough_credits", tier.cost), false);
                    return;
                }

                // This is reached only after removeCredits has both checked and deducted the cost.
                // That call comes after the tech and reputation checks, so a refused upgrade keeps
                // its credits.
                data.setDivisionTier(accountId, divId, nextTier);
                data.recordTransaction(accountId, "Upgrade: " + divId + " -> T" + nextTier, -tier.cost, 5);

                player.m_6330_(SoundEvents.f_11899_, SoundSource.PLAYERS, 0.7f, 1.0f);
                sendFeedback(player, data, Component.m_237110_("message.monetary.division.upgraded", divId, nextTier), true);

            } else if (msg.action == ACTION_DELIVER_CONTRACT) {
                MonetaryDatabase.Contract targetContract = null;
                // Contracts are found by a linear scan on id, and an unknown id is dropped without
                // feedback.
                for (MonetaryDatabase.Contract c : MonetaryDatabase.CONTRACTS) {
                    if (c.id.equals(msg.targetId)) {
                        targetContract = c;
                        break;
                    }
                }
                if (targetContract == null) return;

                // Repeatable contracts skip this check and are limited by canDeliverNow instead.
                if (!targetContract.repeat && data.hasCompletedContract(accountId, targetContract.id)) {
                    sendFeedback(player, data, Component.m_237115_("message.monetary.contract.already_done"), false);
                    return;
                }

                // Tech prerequisite check
                if (targetContract.tech != null && !targetContract.tech.isEmpty() && !data.hasTech(accountId, targetContract.tech)) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.requires_tech", targetContract.tech), false);
                    return;
                }

                // gameTimeNow is both the reference for the delivery-limit check and the timestamp
                // recorded for repeat deliveries below.
                long gameTimeNow = level.m_7654_().m_129783_().m_46467_();
                if (!ProcurementManager.canDeliverNow(data, accountId, targetContract, gameTimeNow)) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.contract.limit_reached", targetContract.name), false);
                    return;
                }

                // Attempt to extract required resources from the player's inventory
                InvWrapper aggregate = new InvWrapper(player.m_150109_());
                // Items are taken only after the checks that consume nothing; a false result sends
                // the missing-items message and pays nothing.
                if (!ProcurementManager.tryFulfillContract(aggregate, targetContract)) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.contract.missing_items", targetContract.name), false);
                    return;
                }

                // Payout with div bonuses (Exploration tier, holding and optional Agriculture tier)
                int explorationTier = data.getDivisionTier(accountId, "exploration");
                int researchTier = data.getDivisionTier(accountId, "research");
                int agricultureTier = data.getDivisionTier(accountId, "agriculture");

                // The pay multiplier adds 10% per exploration tier and 5% for a founded holding,
                // plus 10% per agriculture tier on agricultural contracts. Exploration tier 5 on
                // pay 200 gives ceil(200 × 1.5) = 300 before clampDeliveryPay.
                double payMultiplier = 1.0 + explorationTier * 0.10 + (data.isHoldingFounded(accountId) ? 0.05 : 0.0);
                if (ProcurementManager.isAgriculturalContract(targetContract)) {
                    payMultiplier += agricultureTier * 0.10;
                }
                long creditsEarned = ProcurementManager.clampDeliveryPay(targetContract,
                        (long) Math.ceil(targetContract.pay * payMultiplier));

                // Only repeatable contracts record a delivery time, which canDeliverNow receives
                // through data on later requests.
                if (targetContract.repeat) {
                    data.recordContractDelivery(accountId, targetContract.id, gameTimeNow);
                }

                // Apply earnings
                data.addCredits(accountId, creditsEarned);
                data.addStatContracts(accountId, creditsEarned);

                // Record stats & transaction
                data.recordTransaction(accountId, "Contract: " + targetContract.name, creditsEarned, TransactionRecord.TYPE_CONTRACT);

                // award RP and Rep on the first completion only
                boolean isFirstTime = !data.hasCompletedContract(accountId, targetContract.id);
                // isFirstTime is read before completeContract runs, so the first delivery of a
                // repeatable contract also earns RP and reputation, while later ones pay credits
                // only.
                if (isFirstTime) {
                    // RP grows 10% per research tier and reputation 5% per exploration tier, each
                    // rounded up so any fraction adds a whole point; research tier 5 turns rp 20
                    // into 30.
                    long rpEarned = (long) Math.ceil(targetContract.rp * (1.0 + (researchTier * 0.10)));
                    long repEarned = (long) Math.ceil(targetContract.rep * (1.0 + (explorationTier * 0.05)));

                    data.addRP(accountId, rpEarned);
                    data.addReputation(accountId, repEarned);
                    data.completeContract(accountId, targetContract.id);

                    sendFeedback(player, data, Component.m_237110_("message.monetary.contract.delivered", creditsEarned, rpEarned, repEarned), true);
                } else {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.contract.delivered_repeat", creditsEarned), true);
                }

            } else if (msg.action == ACTION_BUY_SHOP) {
                MonetaryDatabase.ShopItem targetItem = null;
                for (MonetaryDatabase.ShopItem s : MonetaryDatabase.SHOP_ITEMS) {
                    // Shop entries are matched by item id, and the first match wins if ids repeat.
                    if (s.item.equals(msg.targetId)) {
                        targetItem = s;
                        break;
                    }
                }
                if (targetItem == null) return;

                // Tech check
                if (targetItem.tech != null && !targetItem.tech.isEmpty() && !data.hasTech(accountId, targetItem.tech)) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.requires_tech", targetItem.tech), false);
                    return;
                }

                // Discount modifiers
                int constructionTier = data.getDivisionTier(accountId, "construction");
                // Construction gives 3% per tier and a founded holding 5% more, so tier 5 with a
                // holding is about 20% off. The price is rounded up and kept at least 1.
                double discount = (constructionTier * 0.03) + (data.isHoldingFounded(accountId) ? 0.05 : 0.0);
                long adjustedPrice = Math.max(1, (long) Math.ceil(targetItem.price * (1.0 - discount)));
                MarketDatabase.Entry liveEntry = MarketDatabase.get(targetItem.item);
                if (liveEntry != null && liveEntry.buyPrice > 0) {
                    // When the item has a positive live buy price, the price goes through
                    // EconomyGuards.shopFloor with that price times the stack count, where the
                    // count is at least 1.
                    adjustedPrice = EconomyGuards.shopFloor(adjustedPrice, liveEntry.buyPrice * Math.max(1, targetItem.count));
                }

                // This pre-check uses the adjusted price so the message shows what would be
                // charged; the actual deduction happens further down.
                if (data.getCredits(accountId) < adjustedPrice) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.not_enough_credits", adjustedPrice), false);
                    return;
                }

                // Shop RP is an extra cost with no discount, and a research value of zero or less
                // needs no RP.
                if (targetItem.research > 0 && data.getRP(accountId) < targetItem.research) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.not_enough_rp", targetItem.research), false);
                    return;
                }

                // Fetch registry item
                ResourceLocation loc = new ResourceLocation(targetItem.item);
                Item registryItem = ForgeRegistries.ITEMS.getValue(loc);
                // Ids that resolve to no usable item are refused before anything is deducted.
                if (registryItem == null || registryItem == Items.f_41852_) {
                    sendFeedback(player, data, Component.m_237110_("message.monetary.shop.item_missing", targetItem.item), false);
                    return;
                }

                // Deduct costs
                if (!data.removeCredits(accountId, adjustedPrice)) return;
                // This is reached only if removeCredits just above succeeded; a failed deduction
                // there ends the request without a message.
                data.recordTransaction(accountId, "Shop: " + targetItem.count + "x " + registryItem.m_41466_().getString(), -adjustedPrice, TransactionRecord.TYPE_OTHER);

                if (targetItem.research > 0) {
                    data.removeRP(accountId, targetItem.research);
                }

                // Deliver item stack
                ItemStack delivered = new ItemStack(registryItem, Math.max(1, targetItem.count));
                // The stack count is raised to at least 1, while the log and chat text show the
                // raw count. If the inventory call returns false, the stack is passed to the
                // player's second call with both flags false.
                if (!player.m_150109_().m_36054_(delivered)) {
                    player.m_7197_(delivered, false, false);
                }

                sendFeedback(player, data, Component.m_237110_("message.monetary.shop.bought", targetItem.count, registryItem.m_41466_()), true);

            } else if (msg.action == ACTION_FOUND_HOLDING) {
                if (data.isHoldingFounded(accountId)) {
                    sendFeedback(player, data, Component.m_237115_("message.monetary.holding.already"), false);
                    return;
                }

                // Need tier 3 in at least 3 divisions
                int divisionsLvl3 = 0;
                // Counts divisions at tier 3 or higher; at least three are required.
                for (String div : MonetaryDatabase.DIVISIONS) {
                    if (data.getDivisionTier(accountId, div) >= 3) {
                        divisionsLvl3++;
                    }
                }

                if (divisionsLvl3 < 3) {
                    sendFeedback(player, data, Component.m_237115_("message.monetary.holding.need_divisions"), false);
                    return;
                }

                // Founding costs a fixed 1,000,000 credits, taken by removeCredits only after the
                // division check passes.
                long cost = 1000000L;
                if (!data.removeCredits(accountId, cost)) {
                    sendFeedback(player, data, Component.m_237115_("message.monetary.holding.need_credits"), false);
                    return;
                }

                data.setHoldingFounded(accountId, true);
                data.recordTransaction(accountId, "Holding Foundation", -cost, TransactionRecord.TYPE_OTHER);

                player.m_6330_(SoundEvents.f_11899_, SoundSource.PLAYERS, 1.0f, 1.0f);
                sendFeedback(player, data, Component.m_237115_("message.monetary.holding.founded"), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * This resolves the account id again from player, so it reports whichever account the team
     * layer maps that player to at this moment.
     */
    private static void sendFeedback(ServerPlayer player, MonetarySavedData data, Component message, boolean success) {
        UUID actionAccountId = FTBTeamsCompat.getAccountId(player);
        long currentCredits = data.getCredits(actionAccountId);
        // A failure sends only the current balance and the message to the actor; nothing else is
        // resynced.
        if (!success) {
            PacketHandler.sendToPlayer(new SyncCreditsPacket(currentCredits, message, false), player);
            return;
        }

        // Compile full state for the account
        long rpVal = data.getRP(actionAccountId);
        long repVal = data.getReputation(actionAccountId);
        boolean holdingVal = data.isHoldingFounded(actionAccountId);
        // Tech and completed-contract lists are copied into new lists, so the packets hold
        // snapshots from this point.
        List<String> techVal = new ArrayList<>(data.getUnlockedTech(actionAccountId));
        Map<String, Integer> divVal = new HashMap<>();
        for (String d : MonetaryDatabase.DIVISIONS) {
            divVal.put(d, data.getDivisionTier(actionAccountId, d));
        }
        List<String> contractsVal = new ArrayList<>(data.getCompletedContracts(actionAccountId));

        long liveEnergy = data.getLiveEnergy(actionAccountId);
        long liveMarket = data.getLiveMarket(actionAccountId);
        long liveContracts = data.getLiveContracts(actionAccountId);
        List<TransactionRecord> txVal = data.getTransactions(actionAccountId);

        // Broadcast to members + HUD sync
        List<ServerPlayer> members = FTBTeamsCompat.getOnlineTeamMembers(player);
        // Every online team member gets the full datapad state and a HUD update built from the
        // same values, and the actor's confirmation is sent only after all of them.
        for (ServerPlayer m : members) {
            PacketHandler.sendToPlayer(new OpenDatapadPacket(currentCredits, rpVal, repVal, holdingVal, techVal, divVal, contractsVal, liveEnergy, liveMarket, liveContracts, txVal, false), m);
            PacketHandler.sendToPlayer(new SyncHudPacket(currentCredits, rpVal, repVal, 0L, 0L), m);
        }
        
        // Confirmation to the acting player
        PacketHandler.sendToPlayer(new SyncCreditsPacket(currentCredits, message, true), player);
    }
}
