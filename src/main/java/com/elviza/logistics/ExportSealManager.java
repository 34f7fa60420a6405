/*
 * Once per twentieth call, this method walks every export seal in the saved data and sells
 * eligible item stacks from each seal's item handler to the market, crediting the seal's owner. A
 * seal is processed only when its level resolves, its chunk is loaded and an owner is set. Sales
 * per seal are capped by a throughput limit raised by the owner's logistics tier. Earnings get a
 * bonus multiplier from division tiers and holding status. Seals whose position has no block
 * entity are collected and unbound only after the loop.
 */
package com.elviza.logistics;

import com.mojang.logging.LogUtils;
import com.elviza.config.MonetaryConfig;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.economy.EconomyGuards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class ExportSealManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static and unsaved, this counter is shared by every call and grows by one per call, so the
     * gate below works from call counts alone.
     */
    private static int tickCounter = 0;

    public static void serverTick(MinecraftServer server) {
        tickCounter++;
        // Only calls whose count is a multiple of 20 proceed, e.g. counts 20, 40 and 60.
        if (tickCounter % 20 != 0) return; // Run once per second

        ServerLevel level = server.m_129783_();
        if (level == null) return;

        // Saved data comes from the level returned by m_129783_, while each seal resolves its own
        // level through GlobalNodePos, so seals whose level differs from that one are still
        // reached.
        MonetarySavedData data = MonetarySavedData.get(level);
        Map<GlobalNodePos, UUID> exportNodes = data.getExportSeals();
        
        if (exportNodes.isEmpty()) return;

        // Positions are gathered here and unbound after the loop rather than while exportNodes is
        // being iterated.
        List<GlobalNodePos> toUnbind = new ArrayList<>();

        for (Map.Entry<GlobalNodePos, UUID> entry : exportNodes.entrySet()) {
            GlobalNodePos nodePos = entry.getKey();
            UUID ownerUUID = entry.getValue();
            
            ServerLevel nodeLevel = nodePos.getLevel(server);
            if (nodeLevel == null) continue;

            BlockPos pos = nodePos.getPos();
            if (!nodeLevel.m_46805_(pos)) continue; // Chunk not loaded

            // A loaded position where m_7702_ returns null is queued for unbinding, whereas an
            // unloaded chunk only skips the seal and keeps it bound.
            if (nodeLevel.m_7702_(pos) == null) {
                toUnbind.add(nodePos);
                continue;
            }

            // This check comes after the block entity check, so an ownerless seal at a null
            // position is still unbound.
            if (ownerUUID == null) continue; // No owner, no automatic sales

            IItemHandler handler = ProcurementManager.getItemHandler(nodeLevel, pos);
            if (handler == null) continue;

            int logTier = data.getDivisionTier(ownerUUID, "logistics");
            int matTier = data.getDivisionTier(ownerUUID, "mining");
            int manuTier = data.getDivisionTier(ownerUUID, "manufacturing");
            boolean isHolding = data.isHoldingFounded(ownerUUID);

            // For example, a configured 64 and logTier 2 give 64 + 32 = 96 items for this seal in
            // this run; itemsSoldThisTick starts again at zero for each seal.
            int maxItemsPerSec = MonetaryConfig.getMaxItemsPerSec() + (logTier * 16);
            int itemsSoldThisTick = 0;

            for (int i = 0; i < handler.getSlots(); i++) {
                if (itemsSoldThisTick >= maxItemsPerSec) break;

                ItemStack stack = handler.getStackInSlot(i);
                if (stack.m_41619_()) continue;
                
                // Blacklist: no damageable items, no damaged items, no stacks carrying block entity data
                if (stack.m_41763_() || (stack.m_41768_() && stack.m_41773_() > 0) || 
                    (stack.m_41783_() != null && stack.m_41783_().m_128425_("BlockEntityTag", 10))) {
                    continue;
                }

                ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (rl == null) continue;
                String itemId = rl.toString();

                MarketDatabase.Entry pricing = MarketDatabase.get(itemId);
                // Items missing from MarketDatabase or with a non-positive sellPrice are left in
                // place.
                if (pricing == null || pricing.sellPrice <= 0) continue; // Asset Whitelist

                // Quote the whole batch at once
                int toSellCount = Math.min(stack.m_41613_(), maxItemsPerSec - itemsSoldThisTick);
                MarketDatabase.TradeQuote quote = MarketDatabase.quoteSell(pricing, toSellCount);
                
                long totalEarnings = quote.total;
                if (totalEarnings <= 0 || totalEarnings == Long.MAX_VALUE) continue; // Prevent 0$ or Overflow

                // Tycoon Tech Bonus
                double bonusMult = 1.0 + (logTier * 0.02);
                if (isHolding) {
                    bonusMult += 0.05;
                }
                if ("raw".equalsIgnoreCase(pricing.category)) {
                    bonusMult += (matTier * 0.05);
                } else if ("components".equalsIgnoreCase(pricing.category)) {
                    bonusMult += (manuTier * 0.05);
                }
                totalEarnings = EconomyGuards.applySellBonus(totalEarnings, bonusMult);

                // Extract and liquidate, with rollback
                ItemStack extracted = handler.extractItem(i, toSellCount, false);
                if (!extracted.m_41619_()) {
                    if (extracted.m_41613_() < toSellCount) { // the handler gave fewer: quote only what was taken
                        quote = MarketDatabase.quoteSell(pricing, extracted.m_41613_());
                        totalEarnings = EconomyGuards.applySellBonus(quote.total, bonusMult);
                    }
                    try {
                        // Execute Sell on the exact quote calculated
                        MarketDatabase.executeSale(pricing, quote);
                        
                        data.addCredits(ownerUUID, totalEarnings);
                        data.addStatMarket(ownerUUID, totalEarnings);
                        data.recordTransaction(ownerUUID, "Export: " + extracted.m_41613_() + "x " + extracted.m_41786_().getString(), totalEarnings, 0);

                        itemsSoldThisTick += extracted.m_41613_();
                    } catch (RuntimeException ex) {
                        // Fail-Closed: log the error and return items to the depot
                        LOGGER.error("[Monetary] Export seal sale failed at {} {} for {}, rolling back",
                                nodePos.getDimension(), pos, ownerUUID, ex);
                        // The refund goes back into the same slot. Whatever the handler refuses is
                        // passed to Block.m_49840_ with the seal's level and position.
                        ItemStack rollback = handler.insertItem(i, extracted, false);
                        if (!rollback.m_41619_()) {
                            Block.m_49840_(nodeLevel, pos, rollback);
                        }
                    }
                }
            }

            // Particles appear only when this seal sold at least one item in this run. The
            // particle type is looked up by name each time and skipped if the lookup returns null.
            if (itemsSoldThisTick > 0) {
                SimpleParticleType particle = (SimpleParticleType) ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("happy_villager"));
                if (particle != null) {
                    nodeLevel.m_8767_(particle, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, 3, 0.2, 0.2, 0.2, 0.0);
                }
            }
        }

        for (GlobalNodePos p : toUnbind) {
            data.unbindExportSeal(p);
        }
    }
}
