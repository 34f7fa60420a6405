/*
 * Keeps the mod's world-wide economy state as one saved-data object: per-account balances,
 * research points, reputation, earnings statistics, unlocked tech, division tiers, contract
 * progress, transaction ledgers and wallet preferences. It also holds position-keyed seal bindings
 * and smart grid nodes, market trend state, and redeemed check serials. get() always resolves the
 * instance through the overworld's data storage, so every dimension shares the same object. Most
 * mutators mark the data dirty so the next save writes it out. The save method turns all of it
 * into one compound tag, and the static load rebuilds it, skipping malformed entries and handing
 * the market state to MarketFluctuationManager.
 */
package com.elviza.data;

import com.elviza.economy.EconomyGuards;
import com.elviza.market.MarketFluctuationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.LoggerFactory;

public class MonetarySavedData extends SavedData {
    /**
     * Key under which get() stores and looks up this data; an older key is read only as a fallback
     * when nothing exists under this one.
     */
    private static final String DATA_NAME = "monetary_data";

    /**
     * Current persisted data format version. Saves without a data_version tag are treated as version 1.
     */
    public static final int DATA_VERSION = 2;

    /**
     * The overworld dimension. MonetarySavedData is store-level (one instance shared across
     * dimensions), so legacy bare-BlockPos entries without a dimension are assigned to the
     * overworld as a default.
     */
    private static final ResourceLocation OVERWORLD =
            new ResourceLocation("minecraft", "overworld");

    /**
     * Per-position settings for a bound grid node. The fields are public and mutable, and callers
     * change them directly. The field defaults apply only to nodes made by bindSmartGrid, because
     * load overwrites buffer, limit and active from the tag every time.
     */
    public static class SmartGridNode {
        public GlobalNodePos globalPos;
        public UUID owner;
        public int safetyBufferPercent = 25;
        public int maxTransferFE = 200000;
        public boolean active = true;
        public int feRemainder = 0;

        public SmartGridNode(GlobalNodePos globalPos, UUID owner) {
            this.globalPos = globalPos;
            this.owner = owner;
        }

        public BlockPos getPos() { return globalPos.getPos(); }
        public ResourceLocation getDimension() { return globalPos.getDimension(); }

        /**
         * Writes the location as a nested compound under "loc", which load prefers over the legacy
         * "pos" long.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("loc", globalPos.save());
            tag.m_128362_("owner", owner);
            tag.m_128405_("buffer", safetyBufferPercent);
            tag.m_128405_("limit", maxTransferFE);
            tag.m_128379_("active", active);
            tag.m_128405_("feRemainder", feRemainder);
            return tag;
        }

        /**
         * Rebuilds a node from either save format: a nested "loc" compound, or a bare packed
         * position that is treated as overworld.
         */
        public static SmartGridNode load(CompoundTag tag) {
            GlobalNodePos gp;
            if (tag.m_128425_("loc", 10)) {
                gp = GlobalNodePos.load(tag.m_128469_("loc"));
            } else {
                // Legacy bare-BlockPos format with no dimension: assign the overworld.
                BlockPos pos = BlockPos.m_122022_(tag.m_128454_("pos"));
                gp = new GlobalNodePos(OVERWORLD, pos);
            }
            SmartGridNode node = new SmartGridNode(gp, tag.m_128342_("owner"));
            node.safetyBufferPercent = tag.m_128451_("buffer");
            node.maxTransferFE = tag.m_128451_("limit");
            node.active = tag.m_128471_("active");
            // feRemainder is read only when the key exists, so a node saved without it keeps the
            // default of 0.
            if (tag.m_128425_("feRemainder", 99)) node.feRemainder = tag.m_128451_("feRemainder");
            return node;
        }
    }

    /** Tracks accounts that have already been seen and initialized. */
    private final Set<UUID> initializedAccounts = ConcurrentHashMap.newKeySet();
    /** Tracks accounts that have already received their one-time "Starter Pad" bonus */
    private final Set<UUID> starterPadsGiven = ConcurrentHashMap.newKeySet();
    public boolean hasReceivedStarterPad(UUID uuid) { return starterPadsGiven.contains(uuid); }
    /**
     * Marks the data dirty so the one-time starter bonus flag survives a restart.
     */
    public void setReceivedStarterPad(UUID uuid) { starterPadsGiven.add(uuid); m_77762_(); }
    /**
     * A null account never counts as preferring the personal wallet.
     */
    public boolean prefersPersonalWallet(UUID uuid) {
        return uuid != null && personalWalletPreference.contains(uuid);
    }
    /**
     * A null account is ignored without marking dirty. Otherwise the preference is added or
     * removed, and the data is marked dirty even if nothing changed.
     */
    public void setPrefersPersonalWallet(UUID uuid, boolean prefers) {
        if (uuid == null) return;
        if (prefers) personalWalletPreference.add(uuid); else personalWalletPreference.remove(uuid);
        m_77762_();
    }
    /**
     * Credit balance per account; a missing key means a balance of zero. It is changed only
     * through addSaturated and removeAmount, so it never goes negative.
     */
    private final Map<UUID, Long> credits = new ConcurrentHashMap<>();
    /** The set of accounts that prefer the personal wallet balance. */
    private final Set<UUID> personalWalletPreference = ConcurrentHashMap.newKeySet();
    /**
     * Research points per account, using the same zero-when-absent and saturating rules as
     * credits.
     */
    private final Map<UUID, Long> researchPoints = new ConcurrentHashMap<>();
    /**
     * Reputation per account; it can only grow, because no removal method exists for it.
     */
    private final Map<UUID, Long> reputation = new ConcurrentHashMap<>();

    /**
     * Cumulative earnings by source. They only grow, through addSaturated, and feed
     * getStatTotalEarned.
     */
    private final Map<UUID, Long> statEnergyEarned = new ConcurrentHashMap<>();
    private final Map<UUID, Long> statMarketEarned = new ConcurrentHashMap<>();
    private final Map<UUID, Long> statContractsEarned = new ConcurrentHashMap<>();

    /**
     * Tech ids unlocked per account, stored in concurrent sets so callers can read them while they
     * are being updated.
     */
    private final Map<UUID, Set<String>> unlockedTech = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Integer>> divisionTiers = new ConcurrentHashMap<>(); // Mapped by Category Name
    /**
     * Contract ids each account has finished.
     */
    private final Map<UUID, Set<String>> completedContracts = new ConcurrentHashMap<>();
    // UUID -> key -> long[3] usage record maintained by EconomyGuards
    private final Map<UUID, Map<String, long[]>> contractUsage = new ConcurrentHashMap<>();
    /**
     * Per-account flag; an account without an entry reads as not founded.
     */
    private final Map<UUID, Boolean> holdingFounded = new ConcurrentHashMap<>();

    public long getStatEnergyEarned(UUID uuid) { return statEnergyEarned.getOrDefault(uuid, 0L); }
    /**
     * Non-positive amounts are ignored; large totals clamp at Long.MAX_VALUE.
     */
    public void addStatEnergy(UUID uuid, long amt) { this.addSaturated(statEnergyEarned, uuid, amt); }

    public long getStatMarketEarned(UUID uuid) { return statMarketEarned.getOrDefault(uuid, 0L); }
    public void addStatMarket(UUID uuid, long amt) { this.addSaturated(statMarketEarned, uuid, amt); }

    public long getStatContractsEarned(UUID uuid) { return statContractsEarned.getOrDefault(uuid, 0L); }
    public void addStatContracts(UUID uuid, long amt) { this.addSaturated(statContractsEarned, uuid, amt); }
    
    /**
     * Sums the three stat maps, each read as 0 when absent. For example, energy 100, market 50 and
     * no contracts gives 150.
     */
    public long getStatTotalEarned(UUID uuid) { return getStatEnergyEarned(uuid) + getStatMarketEarned(uuid) + getStatContractsEarned(uuid); }

    /**
     * Current per-source earning rates. They are neither saved nor loaded, so they start empty
     * after every restart.
     */
    private final Map<UUID, Long> liveRateEnergy = new ConcurrentHashMap<>();
    private final Map<UUID, Long> liveRateMarket = new ConcurrentHashMap<>();
    private final Map<UUID, Long> liveRateContracts = new ConcurrentHashMap<>();

    public long getLiveEnergy(UUID uuid) { return liveRateEnergy.getOrDefault(uuid, 0L); }
    public long getLiveMarket(UUID uuid) { return liveRateMarket.getOrDefault(uuid, 0L); }
    public long getLiveContracts(UUID uuid) { return liveRateContracts.getOrDefault(uuid, 0L); }

    /**
     * Replaces all three rates for the account together and does not mark the data dirty.
     */
    public void setLiveRates(UUID uuid, long energy, long market, long contract) {
        liveRateEnergy.put(uuid, energy);
        liveRateMarket.put(uuid, market);
        liveRateContracts.put(uuid, contract);
    }

    /**
     * Unlike getUnlockedTech, this check creates no entry for an unknown account.
     */
    public boolean hasTech(UUID uuid, String techId) {
        Set<String> set = unlockedTech.get(uuid);
        return set != null && set.contains(techId);
    }
    /**
     * Returns the live set, creating an empty one on first access. Adding to that set directly
     * does not mark the data dirty.
     */
    public Set<String> getUnlockedTech(UUID uuid) {
        return unlockedTech.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
    }
    /**
     * Goes through getUnlockedTech so a first unlock creates the set, then marks dirty.
     */
    public void unlockTech(UUID uuid, String techId) {
        getUnlockedTech(uuid).add(techId);
        m_77762_();
    }

    /**
     * Returns tier 0 when either the account or the category has no entry.
     */
    public int getDivisionTier(UUID uuid, String category) {
        Map<String, Integer> tiers = divisionTiers.get(uuid);
        return tiers != null ? tiers.getOrDefault(category, 0) : 0;
    }
    /**
     * Returns the live per-account map, creating it on demand; direct writes to it are not marked
     * dirty.
     */
    public Map<String, Integer> getDivisionTiers(UUID uuid) {
        return divisionTiers.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
    }
    public void setDivisionTier(UUID uuid, String category, int tier) {
        getDivisionTiers(uuid).put(category, tier);
        m_77762_();
    }

    /**
     * Read-only check that never creates an entry.
     */
    public boolean hasCompletedContract(UUID uuid, String contractId) {
        Set<String> set = completedContracts.get(uuid);
        return set != null && set.contains(contractId);
    }
    /**
     * Live set created on demand; completeContract is the path that also marks dirty.
     */
    public Set<String> getCompletedContracts(UUID uuid) {
        return completedContracts.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
    }
    public void completeContract(UUID uuid, String contractId) {
        getCompletedContracts(uuid).add(contractId);
        m_77762_();
    }

    /**
     * Returns the stored three-long array itself, not a copy, or null when the account or key has
     * no record.
     */
    public long[] getContractUsage(UUID uuid, String key) {
        Map<String, long[]> m = contractUsage.get(uuid);
        return m == null ? null : m.get(key);
    }

    /** Record a delivery toward a contract key; the usage record is updated by EconomyGuards. */
    public void recordContractDelivery(UUID uuid, String key, long amount) {
        // The first delivery for an account creates its key map.
        Map<String, long[]> m = contractUsage.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        // Passes the previous record (null on the first delivery) to EconomyGuards and stores
        // whatever array it returns in place of the old one.
        m.put(key, EconomyGuards.recordDelivery(m.get(key), amount));
        m_77762_();
    }

    public boolean isHoldingFounded(UUID uuid) {
        return holdingFounded.getOrDefault(uuid, false);
    }
    /**
     * Stores the flag even when it is false, so the key is saved either way.
     */
    public void setHoldingFounded(UUID uuid, boolean founded) {
        holdingFounded.put(uuid, founded);
        m_77762_();
    }

    /**
     * Each seal map links a position to its owner UUID. sealBinders is shared by all three seal
     * kinds, so a position holds at most one binder whatever kind of seal is there.
     */
    private final Map<GlobalNodePos, UUID> exportSeals = new ConcurrentHashMap<>();
    private final Map<GlobalNodePos, UUID> fluidExportSeals = new ConcurrentHashMap<>();
    private final Map<GlobalNodePos, UUID> procurementSeals = new ConcurrentHashMap<>();
    private final Map<GlobalNodePos, UUID> sealBinders = new ConcurrentHashMap<>();
    /**
     * Keyed by the same GlobalNodePos that each node holds, which load relies on to rebuild the
     * keys.
     */
    private final Map<GlobalNodePos, SmartGridNode> smartGridNodes = new ConcurrentHashMap<>();
    /**
     * Market trend values, headline and countdown. They are kept here so they persist, and are
     * handed to MarketFluctuationManager on load; the initial values apply when a save lacks them.
     */
    private final Map<String, Integer> marketTrends = new ConcurrentHashMap<>();
    private String marketNews = "Market Stable: Normal commodity trading across all sectors.";
    private int marketTimer = 600; 

    // -- Transaction Ledger --
    private final Map<UUID, List<TransactionRecord>> accountTransactions = new ConcurrentHashMap<>();

    /** Appends a record to the account's ledger, keeping only the 25 most recent entries. */
    public void recordTransaction(UUID uuid, String description, long amount, int type) {
        // A null account is dropped silently and nothing is marked dirty.
        if (uuid == null) return;
        List<TransactionRecord> records = accountTransactions.computeIfAbsent(uuid, k -> Collections.synchronizedList(new ArrayList<>()));
        // The size check, the eviction and the append happen under one lock so the list never
        // exceeds 25. For example, with 25 entries the oldest at index 0 is removed and the new
        // one appended, which leaves 25.
        synchronized (records) {
            if (records.size() >= 25) records.remove(0);
            records.add(new TransactionRecord(System.currentTimeMillis(), description, amount, type));
        }
        m_77762_();
    }

    /**
     * Gives null or unknown accounts an empty list that cannot be modified.
     */
    public List<TransactionRecord> getTransactions(UUID uuid) {
        if (uuid == null) return Collections.emptyList();
        List<TransactionRecord> records = accountTransactions.get(uuid);
        if (records == null) return Collections.emptyList();
        synchronized (records) {
            // Copies while holding the lock, so the caller gets a snapshot that later records do
            // not change.
            return new ArrayList<>(records);
        }
    }

    /**
     * Clears the trends first, so null trends leave the map empty. Null news keeps the previous
     * headline, and the timer is always overwritten.
     */
    public void setMarketTrends(Map<String, Integer> trends, String news, int timer) {
        this.marketTrends.clear();
        if (trends != null) this.marketTrends.putAll(trends);
        if (news != null) this.marketNews = news;
        this.marketTimer = timer;
        m_77762_();
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Integer> getMarketTrends() { return marketTrends; }
    public String getMarketNews() { return marketNews; }
    public int getMarketTimer() { return marketTimer; }

    /**
     * Always goes through the server's overworld, so calls from any dimension get the same
     * instance. The data is loaded if it exists under DATA_NAME; otherwise the fallback supplier
     * builds it.
     */
    public static MonetarySavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(MonetarySavedData::load, () -> {
            // Fall back to data saved under the old name, marking it dirty so it is re-saved under the new one.
            try {
                // Any runtime exception while reading the old key is swallowed, and a fresh empty
                // instance is used instead.
                MonetarySavedData oldData = overworld.m_8895_().m_164858_(MonetarySavedData::load, "industrial_empire");
                if (oldData != null) {
                    oldData.m_77762_();
                    return oldData;
                }
            } catch (RuntimeException ignored) {}
            return new MonetarySavedData();
        }, DATA_NAME);
    }

    /** Marks the account as initialized the first time it is seen. */
    public void initializeAccountIfNew(UUID uuid) {
        // Marks dirty only the first time an account is seen; a null account is ignored.
        if (uuid != null && !initializedAccounts.contains(uuid)) {
            initializedAccounts.add(uuid);
            m_77762_();
        }
    }

    /**
     * Null is answered with 0 explicitly, since ConcurrentHashMap does not accept null keys in
     * lookups.
     */
    public long getCredits(UUID uuid) { return uuid == null ? 0L : credits.getOrDefault(uuid, 0L); }

    // ── Saturating monetary mutation ──
    // Earnings clamp to Long.MAX_VALUE instead of wrapping around; non-positive amounts are ignored.
    private void addSaturated(Map<UUID, Long> m, UUID uuid, long amt) {
        if (amt <= 0) return;
        m.compute(uuid, (u, cur) -> {
            long c = cur == null ? 0L : cur;
            try { return Math.addExact(c, amt); } catch (ArithmeticException e) { return Long.MAX_VALUE; }
        });
        m_77762_();
    }
    /** Returns true only if the balance could pay the full amount. Rejects amt<=0. */
    private boolean removeAmount(Map<UUID, Long> m, UUID uuid, long amt) {
        if (amt <= 0) return false;
        long cur = m.getOrDefault(uuid, 0L);
        if (cur >= amt) { m.put(uuid, cur - amt); m_77762_(); return true; }
        return false;
    }

    public void addCredits(UUID uuid, long amt) {
        // The account is registered before the amount is checked, so even a rejected non-positive
        // amount records the account as initialized.
        if (!initializedAccounts.contains(uuid)) initializeAccountIfNew(uuid);
        addSaturated(credits, uuid, amt);
    }
    public boolean removeCredits(UUID uuid, long amt) { return removeAmount(credits, uuid, amt); }

    public long getRP(UUID uuid) { return researchPoints.getOrDefault(uuid, 0L); }
    public void addRP(UUID uuid, long amt) { addSaturated(researchPoints, uuid, amt); }
    /**
     * Follows the same all-or-nothing rule as removeCredits.
     */
    public boolean removeRP(UUID uuid, long amt) { return removeAmount(researchPoints, uuid, amt); }

    public long getReputation(UUID uuid) { return reputation.getOrDefault(uuid, 0L); }
    public void addReputation(UUID uuid, long amt) { addSaturated(reputation, uuid, amt); }

    /**
     * Replaces any earlier owner at this position. A null binder clears the binder already stored
     * there, even if it was set by another seal kind at the same position.
     */
    public void bindProcurementSeal(GlobalNodePos pos, UUID owner, UUID binder) {
        procurementSeals.put(pos, owner);
        if (binder != null) sealBinders.put(pos, binder);
        else sealBinders.remove(pos);
        m_77762_();
    }
    /**
     * Also clears the shared binder entry for the position.
     */
    public void unbindProcurementSeal(GlobalNodePos pos) { procurementSeals.remove(pos); sealBinders.remove(pos); m_77762_(); }
    /**
     * Returns the live map.
     */
    public Map<GlobalNodePos, UUID> getProcurementSeals() { return procurementSeals; }
    
    /**
     * Same owner and binder rules as bindProcurementSeal, applied to export seals.
     */
    public void bindExportSeal(GlobalNodePos pos, UUID owner, UUID binder) {
        exportSeals.put(pos, owner);
        if (binder != null) sealBinders.put(pos, binder);
        else sealBinders.remove(pos);
        m_77762_();
    }
    public void unbindExportSeal(GlobalNodePos pos) { exportSeals.remove(pos); sealBinders.remove(pos); m_77762_(); }
    public Map<GlobalNodePos, UUID> getExportSeals() { return exportSeals; }
    
    /**
     * Same owner and binder rules as bindProcurementSeal, applied to fluid export seals.
     */
    public void bindFluidExportSeal(GlobalNodePos pos, UUID owner, UUID binder) {
        fluidExportSeals.put(pos, owner);
        if (binder != null) sealBinders.put(pos, binder);
        else sealBinders.remove(pos);
        m_77762_();
    }
    public void unbindFluidExportSeal(GlobalNodePos pos) { fluidExportSeals.remove(pos); sealBinders.remove(pos); m_77762_(); }
    public Map<GlobalNodePos, UUID> getFluidExportSeals() { return fluidExportSeals; }

    /**
     * Null when no binder is recorded for the position.
     */
    public UUID getSealBinder(GlobalNodePos pos) { return sealBinders.get(pos); }
    
    /**
     * Rebinding a position replaces its node with a fresh one at default settings, discarding the
     * old buffer, limit, active flag and remainder.
     */
    public void bindSmartGrid(GlobalNodePos pos, UUID owner) { smartGridNodes.put(pos, new SmartGridNode(pos, owner)); m_77762_(); }
    public void unbindSmartGrid(GlobalNodePos pos) { smartGridNodes.remove(pos); m_77762_(); }
    public SmartGridNode getSmartGridNode(GlobalNodePos pos) { return smartGridNodes.get(pos); }
    public Map<GlobalNodePos, SmartGridNode> getSmartGridNodes() { return smartGridNodes; }

    // ── NBT helpers ──────────────────────────────────────────────────────────
    private static void saveLongMap(CompoundTag tag, String name, Map<UUID, Long> map) {
        CompoundTag t = new CompoundTag();
        map.forEach((uuid, val) -> t.m_128356_(uuid.toString(), val));
        tag.m_128365_(name, t);
    }
    /**
     * An absent or wrong-typed entry leaves the map as it is. A key that is not a valid UUID is
     * skipped, and the rest still load.
     */
    private static void loadLongMap(CompoundTag tag, String name, Map<UUID, Long> map) {
        if (tag.m_128425_(name, 10)) {
            CompoundTag t = tag.m_128469_(name);
            for (String key : t.m_128431_()) {
                try { map.put(UUID.fromString(key), t.m_128454_(key)); } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Stores the set as a list of UUID strings.
     */
    private static void saveUUIDList(CompoundTag tag, String name, Set<UUID> set) {
        ListTag list = new ListTag();
        set.forEach(uuid -> list.add(StringTag.m_129297_(uuid.toString())));
        tag.m_128365_(name, list);
    }
    /**
     * Reads string elements only and skips any that do not parse as a UUID.
     */
    private static void loadUUIDList(CompoundTag tag, String name, Set<UUID> set) {
        if (tag.m_128425_(name, 9)) {
            ListTag list = tag.m_128437_(name, 8);
            for (int i = 0; i < list.size(); i++) {
                try { set.add(UUID.fromString(list.m_128778_(i))); } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Each account becomes a list of strings keyed by its UUID string.
     */
    private static void saveStringSetMap(CompoundTag tag, String name, Map<UUID, Set<String>> map) {
        CompoundTag t = new CompoundTag();
        map.forEach((uuid, set) -> {
            ListTag list = new ListTag();
            set.forEach(v -> list.add(StringTag.m_129297_(v)));
            t.m_128365_(uuid.toString(), list);
        });
        tag.m_128365_(name, t);
    }
    /**
     * A key that fails to parse drops that account's whole set, not just one element.
     */
    private static void loadStringSetMap(CompoundTag tag, String name, Map<UUID, Set<String>> map) {
        if (tag.m_128425_(name, 10)) {
            CompoundTag t = tag.m_128469_(name);
            for (String key : t.m_128431_()) {
                try {
                    Set<String> set = ConcurrentHashMap.newKeySet();
                    ListTag list = t.m_128437_(key, 8);
                    for (int i = 0; i < list.size(); i++) set.add(list.m_128778_(i));
                    map.put(UUID.fromString(key), set);
                } catch (Exception ignored) {}
            }
        }
    }
    /**
     * Any binder recorded for the position is written into each seal entry, so one shared binder
     * can appear in several seal lists.
     */
    private static void saveSeals(CompoundTag tag, String name,
            Map<GlobalNodePos, UUID> seals, Map<GlobalNodePos, UUID> binders) {
        // List format — GlobalNodePos keys can't be CompoundTag string keys.
        ListTag list = new ListTag();
        seals.forEach((gp, owner) -> {
            CompoundTag e = new CompoundTag();
            e.m_128365_("loc", gp.save());
            e.m_128362_("owner", owner);
            UUID b = binders.get(gp);
            if (b != null) e.m_128362_("binder", b);
            list.add(e);
        });
        tag.m_128365_(name, list);
    }
    /**
     * The three seal lists load into the same binders map, so binders from every list merge by
     * position.
     */
    private static void loadSeals(CompoundTag tag, String name,
            Map<GlobalNodePos, UUID> seals, Map<GlobalNodePos, UUID> binders,
            ResourceLocation overworld) {
        if (tag.m_128425_(name, 9)) {
            ListTag list = tag.m_128437_(name, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.m_128728_(i);
                GlobalNodePos gp;
                if (e.m_128425_("loc", 10)) {
                    gp = GlobalNodePos.load(e.m_128469_("loc"));
                } else {
                    // Legacy bare-BlockPos format: assign overworld default.
                    gp = new GlobalNodePos(overworld, BlockPos.m_122022_(e.m_128454_("pos")));
                }
                seals.put(gp, e.m_128342_("owner"));
                // A binder is set only when the key is present, so seals without one stay unbound
                // rather than getting a default UUID.
                if (e.m_128403_("binder")) binders.put(gp, e.m_128342_("binder"));
            }
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("data_version", DATA_VERSION);

        saveLongMap(tag, "credits", credits);
        saveLongMap(tag, "rp", researchPoints);
        saveLongMap(tag, "reputation", reputation);
        saveLongMap(tag, "stat_energy", statEnergyEarned);
        saveLongMap(tag, "stat_market", statMarketEarned);
        saveLongMap(tag, "stat_contracts", statContractsEarned);
        saveUUIDList(tag, "initialized_accounts", initializedAccounts);
        saveUUIDList(tag, "starter_pads", starterPadsGiven);
        saveUUIDList(tag, "personal_wallets", personalWalletPreference);

        saveStringSetMap(tag, "tech", unlockedTech);
        saveStringSetMap(tag, "completed_contracts", completedContracts);

        // contract_usage: per player, per key -> { t, d, c }
        CompoundTag usageRoot = new CompoundTag();
        contractUsage.forEach((uuid, keyMap) -> {
            CompoundTag player = new CompoundTag();
            keyMap.forEach((k, arr) -> {
                CompoundTag e = new CompoundTag();
                // Only the first three elements of each usage array are written, under "t", "d"
                // and "c".
                e.m_128356_("t", arr[0]); e.m_128356_("d", arr[1]); e.m_128356_("c", arr[2]);
                player.m_128365_(k, e);
            });
            usageRoot.m_128365_(uuid.toString(), player);
        });
        tag.m_128365_("contract_usage", usageRoot);

        // Divisions: per player, category -> tier.
        CompoundTag div = new CompoundTag();
        divisionTiers.forEach((uuid, tiers) -> {
            CompoundTag t = new CompoundTag();
            tiers.forEach((cat, tier) -> t.m_128405_(cat, tier));
            div.m_128365_(uuid.toString(), t);
        });
        tag.m_128365_("divisions", div);
            
        // Every stored flag is written, including false ones.
        CompoundTag foundedRoot = new CompoundTag();
        holdingFounded.forEach((uuid, flag) -> foundedRoot.m_128379_(uuid.toString(), flag));
        tag.m_128365_("holding_founded", foundedRoot);

        saveSeals(tag, "procurement_seals", procurementSeals, sealBinders);
        saveSeals(tag, "export_seals", exportSeals, sealBinders);
        saveSeals(tag, "fluid_export_seals", fluidExportSeals, sealBinders);

        // Only the node itself is saved; the map key is rebuilt from node.globalPos on load.
        ListTag gridList = new ListTag();
        smartGridNodes.forEach((gp, node) -> gridList.add(node.save()));
        tag.m_128365_("smart_grid", gridList);

        CompoundTag trendTag = new CompoundTag();
        // Each trend value is saved as an int under its own name.
        marketTrends.forEach(trendTag::m_128405_);
        tag.m_128365_("market_trends", trendTag);
        tag.m_128359_("market_news", marketNews);
        tag.m_128405_("market_timer", marketTimer);

        // -- Persist Transaction Ledger --
        CompoundTag txRoot = new CompoundTag();
        accountTransactions.forEach((uuid, records) -> {
            ListTag list = new ListTag();
            // Holds the list's lock while iterating, because the wrapper's own locking does not
            // cover a loop, and recordTransaction could otherwise change the list mid-copy.
            synchronized (records) {
                for (TransactionRecord r : records) list.add(r.save());
            }
            txRoot.m_128365_(uuid.toString(), list);
        });
        tag.m_128365_("transactions", txRoot);

        // ── Persist redeemed E-Check serials (one-shot guard, survives restart) ──
        ListTag checksTag = new ListTag();
        // Locks on the set itself, the same guard used by isCheckRedeemed and markCheckRedeemed.
        // Redemption order is kept because the set is a LinkedHashSet.
        synchronized (redeemedCheckSerials) {
            for (String s : redeemedCheckSerials) checksTag.add(StringTag.m_129297_(s));
        }
        tag.m_128365_("redeemed_checks", checksTag);

        return tag;
    }

    /**
     * Builds a fresh instance and fills it section by section; any section whose key is missing
     * keeps its empty or initial value.
     */
    public static MonetarySavedData load(CompoundTag tag) {
        MonetarySavedData data = new MonetarySavedData();
        // A save without a version tag is treated as version 1.
        int version = tag.m_128425_("data_version", 99) ? tag.m_128451_("data_version") : 1;
        // A newer version only logs a warning; loading continues with the keys this code knows.
        if (version > DATA_VERSION) {
            LoggerFactory.getLogger(MonetarySavedData.class)
                    .warn("[Monetary] monetary_data was saved by a newer version (data_version {} > {}); unknown fields will be dropped.",
                            version, DATA_VERSION);
        }

        loadLongMap(tag, "credits", data.credits);
        loadLongMap(tag, "rp", data.researchPoints);
        loadLongMap(tag, "reputation", data.reputation);
        loadLongMap(tag, "stat_energy", data.statEnergyEarned);
        loadLongMap(tag, "stat_market", data.statMarketEarned);
        loadLongMap(tag, "stat_contracts", data.statContractsEarned);
        loadUUIDList(tag, "initialized_accounts", data.initializedAccounts);
        loadUUIDList(tag, "starter_pads", data.starterPadsGiven);
        loadUUIDList(tag, "personal_wallets", data.personalWalletPreference);

        loadStringSetMap(tag, "tech", data.unlockedTech);
        loadStringSetMap(tag, "completed_contracts", data.completedContracts);

        // contract_usage -> long[3]
        if (tag.m_128425_("contract_usage", 10)) {
            CompoundTag root = tag.m_128469_("contract_usage");
            for (String key : root.m_128431_()) {
                try {
                    CompoundTag player = root.m_128469_(key);
                    Map<String, long[]> m = new ConcurrentHashMap<>();
                    for (String k : player.m_128431_()) {
                        CompoundTag e = player.m_128469_(k);
                        m.put(k, new long[]{e.m_128454_("t"), e.m_128454_("d"), e.m_128454_("c")});
                    }
                    data.contractUsage.put(UUID.fromString(key), m);
                } catch (Exception ignored) {}
            }
        }

        // Divisions: per player, category -> tier.
        if (tag.m_128425_("divisions", 10)) {
            CompoundTag root = tag.m_128469_("divisions");
            for (String key : root.m_128431_()) {
                try {
                    Map<String, Integer> m = new ConcurrentHashMap<>();
                    CompoundTag t = root.m_128469_(key);
                    for (String cat : t.m_128431_()) m.put(cat, t.m_128451_(cat));
                    data.divisionTiers.put(UUID.fromString(key), m);
                } catch (Exception ignored) {}
            }
        }
            
        if (tag.m_128425_("holding_founded", 10)) {
            CompoundTag root = tag.m_128469_("holding_founded");
            for (String key : root.m_128431_()) {
                try { data.holdingFounded.put(UUID.fromString(key), root.m_128471_(key)); } catch (Exception ignored) {}
            }
        }

        // Legacy seal entries without a "loc" compound are assigned to this dimension.
        ResourceLocation overworld = OVERWORLD;
        loadSeals(tag, "procurement_seals", data.procurementSeals, data.sealBinders, overworld);
        loadSeals(tag, "export_seals", data.exportSeals, data.sealBinders, overworld);
        loadSeals(tag, "fluid_export_seals", data.fluidExportSeals, data.sealBinders, overworld);

        // Nodes are keyed by their own stored position, so a later node with the same position
        // replaces an earlier one.
        if (tag.m_128425_("smart_grid", 9)) {
            ListTag list = tag.m_128437_("smart_grid", 10);
            for (int i = 0; i < list.size(); i++) {
                SmartGridNode node = SmartGridNode.load(list.m_128728_(i));
                data.smartGridNodes.put(node.globalPos, node);
            }
        }

        if (tag.m_128425_("market_trends", 10)) {
            CompoundTag trendTag = tag.m_128469_("market_trends");
            for (String key : trendTag.m_128431_()) data.marketTrends.put(key, trendTag.m_128451_(key));
        }
        // Each market value replaces its initial value only when present in the save.
        if (tag.m_128425_("market_news", 8)) data.marketNews = tag.m_128461_("market_news");
        if (tag.m_128425_("market_timer", 99)) data.marketTimer = tag.m_128451_("market_timer");

        // -- Load Transaction Ledger --
        if (tag.m_128425_("transactions", 10)) {
            CompoundTag txRoot = tag.m_128469_("transactions");
            for (String key : txRoot.m_128431_()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    ListTag list = txRoot.m_128437_(key, 10);
                    List<TransactionRecord> records = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        records.add(TransactionRecord.load(list.m_128728_(i)));
                    }
                    data.accountTransactions.put(uuid, Collections.synchronizedList(records));
                } catch (Exception ignored) {}
            }
        }

        // ── Load redeemed E-Check serials ──
        if (tag.m_128425_("redeemed_checks", 9)) {
            // Restores serials in their saved order.
            ListTag checksTag = tag.m_128437_("redeemed_checks", 8);
            for (int i = 0; i < checksTag.size(); i++) data.redeemedCheckSerials.add(checksTag.m_128778_(i));
        }

        // Loading also pushes the restored market state into MarketFluctuationManager, so each
        // load call has this side effect.
        MarketFluctuationManager.loadSavedData(data.marketTrends, data.marketNews, data.marketTimer);
        return data;
    }

    /**
     * Single-use E-Checks: serials already redeemed. Persisted to disk so a
     * redeemed check can't be redeemed again after a server restart.
     */
    private final Set<String> redeemedCheckSerials = new LinkedHashSet<>();

    /**
     * A null or empty serial never counts as redeemed.
     */
    public boolean isCheckRedeemed(String serial) {
        if (serial == null || serial.isEmpty()) return false;
        synchronized (redeemedCheckSerials) { return redeemedCheckSerials.contains(serial); }
    }

    /**
     * A null or empty serial is ignored without marking dirty; an already-redeemed serial still
     * marks the data dirty.
     */
    public void markCheckRedeemed(String serial) {
        if (serial == null || serial.isEmpty()) return;
        synchronized (redeemedCheckSerials) { redeemedCheckSerials.add(serial); }
        m_77762_();
    }
}
