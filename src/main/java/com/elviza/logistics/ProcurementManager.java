/*
 * Turns items held in containers bound as procurement seals into contract deliveries for the
 * account each seal is bound to. Once every 20 calls, tick walks the seal map from the saved data,
 * unbinds seals whose position has no block entity, and hands each other position to processPos.
 * processPos resolves an item handler for the block, then makes repeated passes over the contract
 * list. It uses tryFulfillContract to remove each contract's items all at once or not at all, then
 * credits pay, research points and reputation using tier-based multipliers. The static tick
 * counter is shared by all calls to tick, so the 20-call cadence spans the whole server run.
 */
package com.elviza.logistics;

import com.elviza.config.MonetaryConfig;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MonetaryDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.economy.EconomyGuards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

public class ProcurementManager {
    private static int tickCounter = 0;

    /**
     * Resolves an item handler for the block at pos, or returns null when none is found. The first
     * source that answers wins. Chest blocks are tried first through ChestBlock's static container
     * lookup and wrapped in InvWrapper. Next the Forge item-handler capability is asked for the
     * unsided face, then for each Direction. Last, a block entity that is itself a Container is
     * wrapped.
     */
    public static IItemHandler getItemHandler(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return null;
        BlockEntity blockEntity = level.m_7702_(pos);
        // With no block entity there is no inventory, even when the block state is a chest.
        if (blockEntity == null) return null;

        BlockState state = level.m_8055_(pos);

        if (state.m_60734_() instanceof ChestBlock chestBlock) {
            Container container = ChestBlock.m_51511_(chestBlock, state, level, pos, true);
            if (container != null)
                return new InvWrapper(container);
        }

        if (blockEntity instanceof ICapabilityProvider) {
            ICapabilityProvider prov = blockEntity;

            LazyOptional<IItemHandler> cap = prov.getCapability(ForgeCapabilities.ITEM_HANDLER, null);
            if (cap.isPresent())
                return cap.orElse(null);

            // Fallback for blocks that expose items only on certain faces; the first face in
            // Direction.values() order that has a handler is used.
            for (Direction dir : Direction.values()) {
                LazyOptional<IItemHandler> d = prov.getCapability(ForgeCapabilities.ITEM_HANDLER, dir);
                if (d.isPresent())
                    return d.orElse(null);
            }
        }

        if (blockEntity instanceof Container)
            return new InvWrapper((Container) blockEntity);

        return null;
    }

    /**
     * Seals whose level can't be resolved, or whose position fails the level check, are skipped
     * but stay bound. Only a seal whose position has no block entity is collected and unbound.
     * Unbinding waits until after the loop so the seal map isn't changed while its entries are
     * being iterated.
     */
    public static void tick(MinecraftServer server) {
        tickCounter++;
        if (tickCounter % 20 != 0) return;

        ServerLevel level = server.m_129783_();
        if (level == null) return;

        MonetarySavedData data = MonetarySavedData.get(level);
        Map<GlobalNodePos, UUID> seals = data.getProcurementSeals();

        if (seals.isEmpty()) return;
        List<GlobalNodePos> deadSeals = new ArrayList<>();
        for (Map.Entry<GlobalNodePos, UUID> entry : seals.entrySet()) {
            GlobalNodePos gPos = entry.getKey();
            UUID holder = entry.getValue();

            ServerLevel targetLevel = gPos.getLevel(server);
            if (targetLevel == null) continue;

            BlockPos pos = gPos.getPos();

            if (!targetLevel.m_46805_(pos)) {
                continue;
            }

            if (targetLevel.m_7702_(pos) == null) {
                deadSeals.add(gPos);
                continue;
            }

            processPos(targetLevel, pos, holder, data);
        }

        for (GlobalNodePos dead : deadSeals) {
            data.unbindProcurementSeal(dead);
        }
    }

    /**
     * Delivers as many contracts as the inventory allows, up to the configured per-call maximum,
     * and returns true if at least one was delivered. Each outer round walks every contract once,
     * and the loop ends when the cap is hit or a whole round delivers nothing. A repeatable
     * contract can therefore be delivered several times in one call, subject to canDeliverNow. A
     * non-repeatable one is skipped once completed, so it is delivered at most once. A cap of zero
     * or less delivers nothing.
     */
    public static boolean processPos(ServerLevel level, BlockPos pos, UUID holder, MonetarySavedData data) {
        IItemHandler inv = getItemHandler(level, pos);
        if (inv == null) {
            return false;
        }
        if (holder == null || data == null) {
            return false;
        }
        boolean deliveredAny = false;
        int maxContractsPerSec = MonetaryConfig.getMaxContractsPerSec();
        // Time comes from the same server level that tick loads the saved data from, so delivery
        // timestamps don't depend on the dimension the seal is in.
        long currentTime = level.m_7654_().m_129783_().m_46467_();

        int delivered = 0;
        outer:
        while (delivered < maxContractsPerSec) {
            boolean deliveredThisRound = false;

            for (MonetaryDatabase.Contract c : MonetaryDatabase.CONTRACTS) {
                if (!c.repeat && data.hasCompletedContract(holder, c.id)) continue;
                if (c.tech != null && !c.tech.isEmpty() && !data.hasTech(holder, c.tech)) continue;
                if (!canDeliverNow(data, holder, c, currentTime)) continue;

                if (tryFulfillContract(inv, c)) {
                    int explLevel = data.getDivisionTier(holder, "exploration");
                    int resLevel = data.getDivisionTier(holder, "research");
                    int agriLevel = data.getDivisionTier(holder, "agriculture");
                    // Example: exploration tier 5 on an unfounded holding gives 1.0 + 0.5 = 1.5,
                    // so a pay of 100 becomes ceil(150.0) = 150. An agricultural contract at
                    // agriculture tier 5 adds another 0.5, giving 200.
                    double payMod = 1.0 + (explLevel * 0.1) + (data.isHoldingFounded(holder) ? 0.05 : 0);
                    if (isAgriculturalContract(c)) payMod += (agriLevel * 0.1);
                    long finalPay = (long) Math.ceil(c.pay * payMod);
                    finalPay = clampDeliveryPay(c, finalPay);
                    if (c.repeat) {
                        // Only repeatable contracts get a usage record, which canDeliverNow reads
                        // on later rounds and calls to apply cooldown and daily limits.
                        data.recordContractDelivery(holder, c.id, currentTime);
                    }

                    data.addCredits(holder, finalPay);
                    data.addStatContracts(holder, finalPay);
                    data.recordTransaction(holder, "Contract: " + c.name, finalPay, 4);
                    // Research points and reputation are awarded only before the contract is first
                    // marked complete. A repeatable contract therefore pays credits on every
                    // delivery but RP and reputation only once.
                    boolean isFirstTime = !data.hasCompletedContract(holder, c.id);
                    if (isFirstTime) {
                        double resMod = 1.0 + (resLevel * 0.1);
                        double expMod = 1.0 + (explLevel * 0.05);
                        long finalRp = (long) Math.ceil(c.rp * resMod);
                        long finalRep = (long) Math.ceil(c.rep * expMod);
                        data.addRP(holder, finalRp);
                        data.addReputation(holder, finalRep);
                        data.completeContract(holder, c.id);
                    }

                    deliveredThisRound = true;
                    deliveredAny = true;
                    delivered++;
                    // Leaves both loops as soon as the cap is reached, even partway through a
                    // round.
                    if (delivered >= maxContractsPerSec) break outer;
                }
            }
            if (!deliveredThisRound) break;
        }

        if (deliveredAny) {
            // One burst of particles above the block marks any call that delivered something.
            level.m_8767_(ParticleTypes.f_123762_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.1, pos.m_123343_() + 0.5,
                    10, 0.3, 0.2, 0.3, 0.05);
            return true;
        }
        return false;
    }

    /**
     * Non-repeatable contracts are not rate-limited here, because processPos already skips them
     * once completed. Repeatable ones defer to EconomyGuards with the holder's usage for that
     * contract, its cooldown and the daily cap from effectiveMaxPerDay.
     */
    public static boolean canDeliverNow(MonetarySavedData data, UUID holder, MonetaryDatabase.Contract contract, long now) {
        if (!contract.repeat) return true;
        return EconomyGuards.canDeliver(data.getContractUsage(holder, contract.id), now, contract.cooldownTicks,
                EconomyGuards.effectiveMaxPerDay(true, contract.maxPerDay));
    }

    /**
     * Repeatable contracts have their pay passed through MonetaryDatabase.clampPay, bounded by
     * materialsBuyCost. One-off contracts keep the multiplied pay.
     */
    public static long clampDeliveryPay(MonetaryDatabase.Contract contract, long proposedPay) {
        if (!contract.repeat) return proposedPay;
        return MonetaryDatabase.clampPay(proposedPay, MonetaryDatabase.materialsBuyCost(contract, true));
    }

    /**
     * All-or-nothing removal of every contract line, in three phases: reserve, simulate, then
     * extract. Reserving against sim keeps two lines from counting the same items. Example: with
     * lines needing 10 and 5 of items that both match one 12-stack, the first line reserves 10 and
     * leaves sim at 2. The second line takes those 2 and must find 3 more elsewhere.
     */
    public static boolean tryFulfillContract(IItemHandler inv, MonetaryDatabase.Contract c) {
        if (inv == null || c == null || c.lines == null || c.lines.isEmpty()) return false;

        int slots = inv.getSlots();

        // Reserve amounts per slot against a copy of the slot counts before touching the inventory
        int[] sim = new int[slots];
        for (int i = 0; i < slots; i++) {
            ItemStack s = inv.getStackInSlot(i);
            sim[i] = s.m_41619_() ? 0 : s.m_41613_();
        }

        // Maps slot index to the total reserved across all lines; several lines may add to one
        // slot.
        Map<Integer, Integer> reservation = new HashMap<>();
        for (MonetaryDatabase.ContractLine line : c.lines) {
            int remaining = line.count;
            for (int i = 0; i < slots; i++) {
                if (sim[i] <= 0) continue;
                ItemStack s = inv.getStackInSlot(i);
                if (!matches(s, line.item)) continue;
                int take = Math.min(remaining, sim[i]);
                sim[i] -= take;
                reservation.put(i, reservation.getOrDefault(i, 0) + take);
                remaining -= take;
                if (remaining <= 0) break;
            }
            // A line that can't be fully covered fails the whole contract before the inventory is
            // touched.
            if (remaining > 0) return false;
        }

        for (var e : reservation.entrySet()) {
            int slot = e.getKey();
            int take = e.getValue();
            // Simulated extraction catches handlers that would hand over less than the reserved
            // count, before anything is actually removed.
            ItemStack got = inv.extractItem(slot, take, true);
            if (got.m_41619_() || got.m_41613_() < take) return false;
        }

        // Extract for real; on a short extraction put everything taken so far back
        Map<Integer, ItemStack> extracted = new HashMap<>();
        for (var e : reservation.entrySet()) {
            int slot = e.getKey();
            int take = e.getValue();
            ItemStack got = inv.extractItem(slot, take, false);
            if (got.m_41619_() || got.m_41613_() < take) {
                // The partial stack from the failing slot goes back first, then the full amounts
                // from every earlier slot.
                if (!got.m_41619_()) inv.insertItem(slot, got, false);
                for (var back : extracted.entrySet()) {
                    inv.insertItem(back.getKey(), back.getValue(), false);
                }
                return false;
            }
            extracted.put(slot, got);
        }
        return true;
    }

    /**
     * A target starting with # names an item tag, so "#minecraft:logs" tests the tag
     * minecraft:logs. Any other target must equal the item's registry id string exactly, such as
     * "minecraft:wheat". Empty stacks and null or empty targets never match.
     */
    public static boolean matches(ItemStack stack, String target) {
        if (stack.m_41619_() || target == null || target.isEmpty()) return false;
        if (target.startsWith("#")) {
            ResourceLocation tagLoc = new ResourceLocation(target.substring(1));
            TagKey<Item> tag = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), tagLoc);
            return stack.m_204117_(tag);
        } else {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return id != null && id.toString().equals(target);
        }
    }

    /**
     * Decides the agriculture bonus by substring match on each line's lower-cased item id or tag.
     * Any id containing, for example, "egg" or "seed" qualifies, and one matching line is enough.
     */
    public static boolean isAgriculturalContract(MonetaryDatabase.Contract c) {
        if (c == null || c.lines == null) return false;
        for (MonetaryDatabase.ContractLine line : c.lines) {
            if (line.item == null) continue;
            String id = line.item.toLowerCase();
            if (id.contains("wheat") || id.contains("carrot") || id.contains("potato") ||
                    id.contains("beetroot") || id.contains("seed") || id.contains("crop") ||
                    id.contains("apple") || id.contains("bread") || id.contains("sugar_cane") ||
                    id.contains("beef") || id.contains("pork") || id.contains("mutton") ||
                    id.contains("chicken") || id.contains("egg") || id.contains("leather") ||
                    id.contains("wool") || id.contains("milk") || id.contains("honey")) {
                return true;
            }
        }
        return false;
    }
}
