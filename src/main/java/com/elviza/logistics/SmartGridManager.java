/*
 * Converts stored energy in bound smart-grid blocks into credits for each grid's owner. Once every
 * 20 calls, serverTick walks the active, owned grid nodes and unbinds those whose block entity is
 * gone. For the rest it finds an energy storage through getEnergyCapability and drains energy
 * above the node's safety buffer, up to its per-cycle transfer limit. The drained energy pays out
 * credits at three tiered rates. FE that doesn't make a whole credit is carried in the node's
 * feRemainder, capped at 2000.
 */
package com.elviza.logistics;

import com.elviza.config.MonetaryConfig;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MonetarySavedData;

import java.text.NumberFormat;
import java.util.Map;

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
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;

public class SmartGridManager {
    /**
     * Counts calls independently of ProcurementManager's counter; only every 20th call does work.
     */
    private static int tickCounter = 0;

    /**
     * Prefers a storage that reports canExtract, trying the given side, then the unsided
     * capability, then each Direction. Only if none can extract does it repeat the same order
     * accepting any storage. It returns empty for a null block entity, when no energy capability
     * exists, or when a lookup throws a RuntimeException.
     */
    public static LazyOptional<IEnergyStorage> getEnergyCapability(
            BlockEntity be, Direction side) {

        if (be == null) return LazyOptional.empty();

        try {
            if (be instanceof ICapabilityProvider) {
                ICapabilityProvider prov = be;

                if (side != null) {
                    LazyOptional<IEnergyStorage> dirCap = prov
                            .getCapability(
                                    ForgeCapabilities.ENERGY, side);
                    if (dirCap.isPresent() && dirCap.map(e -> e.canExtract()).orElse(false)) {
                        return dirCap;
                    }
                }

                LazyOptional<IEnergyStorage> nullCap = prov
                        .getCapability(ForgeCapabilities.ENERGY, null);
                if (nullCap.isPresent() && nullCap.map(e -> e.canExtract()).orElse(false)) {
                    return nullCap;
                }

                // Scan all directions for ANY extractable energy
                for (Direction dir : Direction.values()) {
                    LazyOptional<IEnergyStorage> cap = prov
                            .getCapability(ForgeCapabilities.ENERGY, dir);
                    if (cap.isPresent() && cap.map(e -> e.canExtract()).orElse(false)) {
                        return cap;
                    }
                }

                // Fallback: accept any energy storage, even one that does not report extraction
                if (side != null) {
                    LazyOptional<IEnergyStorage> dirCap = prov
                            .getCapability(ForgeCapabilities.ENERGY, side);
                    if (dirCap.isPresent()) return dirCap;
                }
                if (nullCap.isPresent()) return nullCap;
                for (Direction dir : Direction.values()) {
                    LazyOptional<IEnergyStorage> cap = prov
                            .getCapability(ForgeCapabilities.ENERGY, dir);
                    if (cap.isPresent()) return cap;
                }
            }
        } catch (RuntimeException ignored) {
        }

        return LazyOptional.empty();
    }

    public static void serverTick(MinecraftServer server) {
        tickCounter++;
        if (tickCounter % 20 != 0) return;

        ServerLevel level = server.m_129783_();
        if (level == null) return;

        MonetarySavedData data = MonetarySavedData.get(level);
        Map<GlobalNodePos, MonetarySavedData.SmartGridNode> smartGrids = data.getSmartGridNodes();

        if (smartGrids.isEmpty()) return;
        for (MonetarySavedData.SmartGridNode grid : smartGrids.values()) {
            // Inactive or ownerless nodes are skipped but stay bound.
            if (!grid.active || grid.owner == null) continue;
            GlobalNodePos gPos = grid.globalPos;

            ServerLevel targetLevel = gPos.getLevel(server);
            if (targetLevel == null) continue;

            BlockPos pos = gPos.getPos();

            if (!targetLevel.m_46805_(pos)) {
                continue;
            }

            BlockEntity be = targetLevel.m_7702_(pos);
            if (be == null) {
                data.unbindSmartGrid(gPos);
                continue;
            }

            getEnergyCapability(be, null).ifPresent(storage -> {
                int currentFE = storage.getEnergyStored();

                int maxFE = storage.getMaxEnergyStored();

                // A storage reporting zero or negative capacity is left alone.
                if (maxFE <= 0) return;

                // The threshold is the FE that stays in storage: with maxFE 1,000,000 and a 20%
                // buffer it is 200,000. The long cast keeps maxFE times the percentage from
                // overflowing int.
                int threshold = (int) (((long) maxFE * grid.safetyBufferPercent) / 100L);

                if (currentFE > threshold) {

                    int toExtractLimit = Math.min(currentFE - threshold, grid.maxTransferFE);

                    // extractEnergy may return less than asked; only the amount actually taken is
                    // paid for.
                    int actualExtracted = storage.extractEnergy(toExtractLimit, false);
                    if (actualExtracted <= 0) return;

                    // Tiered conversion: full rate up to t1Limit, half rate up to t2Limit, a fifth beyond
                    int FE_PER_CREDIT = MonetaryConfig.getFePerCredit();
                    // Tiers restart on every cycle rather than accumulating. Example with
                    // FE_PER_CREDIT 100 and energy tier 0: t1Limit is 100,000 and t2Limit is
                    // 400,000. Draining 500,000 FE with no carried remainder pays 100,000/100 +
                    // 300,000/200 + 100,000/500 = 1,000 + 1,500 + 200 = 2,700 credits.
                    long t1Limit = 100000L + (data.getDivisionTier(grid.owner, "energy") * 100000L);
                    long t2Limit = t1Limit * 4L;

                    // The carried remainder is added in so fractions from earlier cycles can still
                    // become credits.
                    long totalFE = (long) grid.feRemainder + actualExtracted;
                    long awardCredits = 0;
                    long remaining = totalFE;

                    long toCalc = Math.min(remaining, t1Limit);
                    if (toCalc > 0) {
                        awardCredits += (toCalc / FE_PER_CREDIT);
                        remaining -= toCalc;
                    }

                    toCalc = Math.min(remaining, t2Limit - t1Limit);
                    if (toCalc > 0) {

                        awardCredits += (toCalc / (FE_PER_CREDIT * 2L));
                        remaining -= toCalc;
                    }

                    if (remaining > 0) {

                        long rate = FE_PER_CREDIT * 5L;
                        awardCredits += (remaining / rate);
                        grid.feRemainder = (int) Math
                                .min(2000L, remaining % rate);
                    } else {
                        // With the third tier empty, the carried remainder comes from the last
                        // tier that received FE. That is the second tier's amount modulo twice the
                        // base rate, or else the whole total modulo the base rate.
                        if (toCalc > 0) {
                            grid.feRemainder = (int) Math.min(2000L, toCalc % (FE_PER_CREDIT * 2L));
                        } else {
                            grid.feRemainder = (int) Math.min(2000L,
                                    totalFE % FE_PER_CREDIT);
                        }
                    }

                    // Credits, stats, the transaction record and the spark particles happen only
                    // when at least one credit was earned. Smaller drains only change feRemainder.
                    if (awardCredits > 0) {
                        data.addCredits(grid.owner, awardCredits);
                        data.addStatEnergy(grid.owner, awardCredits);
                        data.recordTransaction(grid.owner,
                                "Smart Grid: " + NumberFormat.getIntegerInstance().format(actualExtracted)
                                        + " FE",
                                awardCredits, 1);

                        SimpleParticleType particle = (SimpleParticleType) ForgeRegistries.PARTICLE_TYPES
                                .getValue(new ResourceLocation("electric_spark"));
                        if (particle != null) {
                            targetLevel.m_8767_(particle,
                                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                                    3, 0.2, 0.2, 0.2, 0.0);
                        }
                    }

                    // Reached whenever energy was drained, including cycles that earned no credits
                    // and only changed feRemainder.
                    data.m_77762_();
                }
            });
        }
    }
}
