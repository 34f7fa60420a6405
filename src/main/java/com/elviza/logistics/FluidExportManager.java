/*
 * Once per twentieth call, this method walks the fluid export seals and sells whole buckets (1000
 * mB) of catalogued fluids, keyed as "fluid:" plus the registry name, crediting the seal's owner.
 * The fluid handler is looked up with a null side first and then per direction. For each tank, a
 * drain is first simulated and then executed, and any partial bucket is filled back, so only whole
 * buckets are paid for. A seal stops after its first successful sale. Seals with no block entity
 * are unbound after the loop.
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
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class FluidExportManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This counter is separate from the item seals' counter but works the same way, gating on call
     * counts only.
     */
    private static int tickCounter = 0;

    public static void serverTick(MinecraftServer server) {
        tickCounter++;
        if (tickCounter % 20 != 0) return; // Run once per second

        ServerLevel level = server.m_129783_();
        if (level == null) return;

        MonetarySavedData data = MonetarySavedData.get(level);
        Map<GlobalNodePos, UUID> fluidExportNodes = data.getFluidExportSeals();
        
        if (fluidExportNodes.isEmpty()) return;

        List<GlobalNodePos> toUnbind = new ArrayList<>();

        for (Map.Entry<GlobalNodePos, UUID> entry : fluidExportNodes.entrySet()) {
            GlobalNodePos nodePos = entry.getKey();
            UUID ownerUUID = entry.getValue();
            
            ServerLevel nodeLevel = nodePos.getLevel(server);
            if (nodeLevel == null) continue;

            BlockPos pos = nodePos.getPos();
            if (!nodeLevel.m_46805_(pos)) continue; // Chunk not loaded

            BlockEntity be = nodeLevel.m_7702_(pos);
            if (be == null) {
                toUnbind.add(nodePos);
                continue;
            }

            IFluidHandler fluidHandler = null;
            // The null side is tried first. Only when nothing is present there are the directions
            // tried in Direction.values() order, and the first side exposing a handler wins.
            if ((Object) be instanceof ICapabilityProvider provider) {
                LazyOptional<IFluidHandler> nullCap = provider.getCapability(ForgeCapabilities.FLUID_HANDLER, null);
                if (nullCap.isPresent()) {
                    fluidHandler = nullCap.orElse(null);
                } else {
                    // Try specific directions for blocks with side-only capabilities
                    for (Direction dir : Direction.values()) {
                        LazyOptional<IFluidHandler> capDir = provider.getCapability(ForgeCapabilities.FLUID_HANDLER, dir);
                        if (capDir.isPresent()) {
                            fluidHandler = capDir.orElse(null);
                            break;
                        }
                    }
                }
            }

            // The owner and handler checks come after the unbind check, so an ownerless seal at a
            // null position is still unbound.
            if (ownerUUID == null || fluidHandler == null) continue;

            // Iterate tanks and find sellable fluid
            for (int i = 0; i < fluidHandler.getTanks(); i++) {
                FluidStack stored = fluidHandler.getFluidInTank(i);
                // Tanks holding under 1000 mB are skipped, since only whole buckets are sold.
                if (stored.isEmpty() || stored.getAmount() < 1000) continue;

                ResourceLocation rl = ForgeRegistries.FLUIDS.getKey(stored.getFluid());
                if (rl == null) continue;
                String marketKey = "fluid:" + rl.toString();

                MarketDatabase.Entry pricing = MarketDatabase.get(marketKey);
                if (pricing == null || pricing.sellPrice <= 0) continue; // Whitelist

                // For example, 3500 mB with a limit of 2 gives min(2, 3) = 2 buckets and a request
                // of 2000 mB. With a limit of 5 it gives 3 buckets and 3000 mB, and the 500 mB
                // stays.
                int maxBucketsToSell = Math.min(MonetaryConfig.getMaxFluidBucketsPerSec(), stored.getAmount() / 1000);
                int requestedAmount = maxBucketsToSell * 1000;

                // Simulate drain
                FluidStack simDrained = fluidHandler.drain(new FluidStack(stored.getFluid(), requestedAmount), IFluidHandler.FluidAction.SIMULATE);
                if (simDrained.isEmpty() || simDrained.getFluid() != stored.getFluid() || simDrained.getAmount() < 1000) continue;

                int mbToDrain = simDrained.getAmount();
                // For example, a simulated 2500 mB gives 2 buckets, so the executed drain asks for
                // only 2000 mB.
                int buckets = mbToDrain / 1000;

                // Execute drain
                FluidStack actualDrained = fluidHandler.drain(new FluidStack(stored.getFluid(), buckets * 1000), IFluidHandler.FluidAction.EXECUTE);
                // If the real drain yields under a bucket, whatever came out is filled back and
                // the tank is skipped.
                if (actualDrained.isEmpty() || actualDrained.getAmount() < 1000) {
                    // Rollback
                    if (!actualDrained.isEmpty()) {
                        fluidHandler.fill(actualDrained, IFluidHandler.FluidAction.EXECUTE);
                    }
                    continue;
                }

                // The executed drain can still differ from the request. For example, 2300 mB pays
                // 2 buckets and fills 300 mB back.
                int actualBuckets = actualDrained.getAmount() / 1000;
                int remainder = actualDrained.getAmount() % 1000;
                
                // Return any partial-bucket remainder to the tank
                if (remainder > 0) {
                    fluidHandler.fill(new FluidStack(stored.getFluid(), remainder), IFluidHandler.FluidAction.EXECUTE);
                }

                long unitPrice = pricing.sellPrice;
                long totalEarnings;
                try {
                    // A product too large for a long saturates at Long.MAX_VALUE instead of
                    // wrapping, and it still goes through applySellBonus.
                    totalEarnings = Math.multiplyExact(unitPrice, (long) actualBuckets);
                } catch (ArithmeticException ex) {
                    totalEarnings = Long.MAX_VALUE;
                }

                // Tycoon technology bonus
                int manuTier = data.getDivisionTier(ownerUUID, "manufacturing");
                // For example, manuTier 2 and a founded holding give 1.0 + 0.10 + 0.05 = 1.15.
                // Here the logistics and mining tiers and the category play no part.
                double bonusMult = 1.0 + (manuTier * 0.05);
                if (data.isHoldingFounded(ownerUUID)) {
                    bonusMult += 0.05;
                }
                totalEarnings = EconomyGuards.applySellBonus(totalEarnings, bonusMult);

                try {
                    data.addCredits(ownerUUID, totalEarnings);
                    data.addStatMarket(ownerUUID, totalEarnings);
                    data.recordTransaction(ownerUUID, "Fluid: " + actualBuckets + " B " + pricing.name, totalEarnings, 0);
                    
                    // Record the sale in the market
                    MarketDatabase.recordSale(marketKey, actualBuckets);

                    // Particle spawn
                    SimpleParticleType particle = (SimpleParticleType) ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("cloud"));
                    if (particle != null) {
                        nodeLevel.m_8767_(particle, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, 3, 0.2, 0.2, 0.2, 0.0);
                    }
                    
                    // Drain only one fluid tank per node per second
                    break; 
                } catch (RuntimeException ex) {
                    // Fail-Closed: log the error and return fluids to the tank
                    LOGGER.error("[Monetary] Fluid export sale failed at {} {} for {}, rolling back",
                            nodePos.getDimension(), pos, ownerUUID, ex);
                    // After a failed sale the loop moves on to the next tank, whereas a success
                    // breaks out, so each seal makes at most one successful sale per run.
                    fluidHandler.fill(actualDrained, IFluidHandler.FluidAction.EXECUTE);
                }
            }
        }

        // Unbinding happens here, once iteration over fluidExportNodes has finished.
        for (GlobalNodePos p : toUnbind) {
            data.unbindFluidExportSeal(p);
        }
    }
}
