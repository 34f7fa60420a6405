package com.elviza.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.elviza.compat.kubejs.KubeJSCompat;
import com.elviza.config.MonetaryConfig;
import com.elviza.economy.EconomyGuards;
import com.elviza.economy.RecipePricer;
import com.elviza.market.MarketFluctuationManager;
import com.elviza.network.PacketHandler;
import com.elviza.network.SyncMarketTrendsPacket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public class MarketDatabase {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static class Entry {
        public final String itemId;
        public final String name;
        public final long baseBuyPrice;
        public final long baseSellPrice;
        // Display/advisory prices derived by applyTrend(). Actual transactions use
        // quotes that recompute the price from the trend between batches.
        public long buyPrice;
        public long sellPrice;
        public final String category;
        public int currentTrend = 0;
        /** Set for recipe outputs; such items only follow down-trends on the
         *  sell side. */
        public boolean recipeOutput = false;

        public Entry(String itemId, String name, long baseBuyPrice, long baseSellPrice, String category) {
            this.itemId = itemId;
            this.name = name;
            this.baseBuyPrice = baseBuyPrice;
            // The base sell passes through EconomyGuards.clampSell against the base buy; the
            // full-state constructor skips this.
            this.baseSellPrice = EconomyGuards.clampSell(baseBuyPrice, baseSellPrice);
            this.buyPrice = this.baseBuyPrice;
            this.sellPrice = this.baseSellPrice;
            this.category = category;
        }

        /** Full-state constructor: takes the given prices as they are instead of
         *  re-deriving them from the trend. */
        public Entry(String itemId, String name, long baseBuyPrice, long baseSellPrice,
                     long buyPrice, long sellPrice, String category, int currentTrend) {
            this.itemId = itemId;
            this.name = name;
            this.baseBuyPrice = baseBuyPrice;
            this.baseSellPrice = baseSellPrice;
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.category = category;
            this.currentTrend = currentTrend;
        }

        public void applyTrend(int trend) {
            this.currentTrend = trend;
            TRENDS.put(itemId, trend);
            if (baseBuyPrice > 0) {
                // Integer division truncates. A base buy of 200 at trend +6 gives 212, and a base
                // of 1 at trend -60 gives 0, which is lifted to 1. A base of 0 or less leaves the
                // price as it was.
                this.buyPrice = Math.max(1, baseBuyPrice * (100 + trend) / 100);
            }
            if (baseSellPrice > 0) {
                this.sellPrice = Math.max(1L, baseSellPrice * (100 + sellTrend(trend)) / 100);
            }
            // Runs after both prices are recomputed so the sell price is checked against the new
            // buy price.
            this.sellPrice = EconomyGuards.clampSell(buyPrice, sellPrice);
        }

        /** Recipe-output items only participate in DOWN-trends on the sell side. */
        public int sellTrend(int trend) {
            // Example: at trend +10 a recipe output still sells at its base price; at trend -10 it
            // sells 10% lower.
            return recipeOutput ? Math.min(trend, 0) : trend;
        }
    }

    /** Result of walking a potential batch trade step by step. */
    public static class TradeQuote {
        public final long total;
        public final int finalTrend;
        public final int finalRecent;

        public TradeQuote(long total, int finalTrend, int finalRecent) {
            this.total = total;
            this.finalTrend = finalTrend;
            this.finalRecent = finalRecent;
        }
    }

    /** Immutable view of the market. Mutations build a fresh {@link Catalog} and
     *  swap it in through the volatile {@link #CATALOG} reference in one atomic
     *  step, so a reader can never observe a half-filled map and list. */
    private static final class Catalog {
        final Map<String, Entry> items;
        final List<Entry> list;

        Catalog(List<Entry> entries) {
            Map<String, Entry> byId = new HashMap<>();
            // If two entries share an id, the map keeps the later one while the list keeps both.
            for (Entry e : entries) byId.put(e.itemId, e);
            this.items = Collections.unmodifiableMap(byId);
            this.list = Collections.unmodifiableList(new ArrayList<>(entries));
        }
    }

    /** Published catalog snapshot. Execution-path readers operate on a consistent
     *  view without taking the mutation lock. */
    private static volatile Catalog CATALOG = new Catalog(Collections.emptyList());
    // trend per itemId — saturation state.
    private static final Map<String, Integer> TRENDS = new ConcurrentHashMap<>();
    // items sold recently — used to tighten selling prices (supply)
    private static final Map<String, Integer> RECENT_SALES = new ConcurrentHashMap<>();
    // items bought recently — used to tighten purchase prices (demand)
    private static final Map<String, Integer> RECENT_PURCHASES = new ConcurrentHashMap<>();

    /**
     * Returns the number of units traded before an item's trend moves one step.
     * Cheap items need many units to move the trend; expensive items move after
     * only a few.
     */
    public static int getSaturationThreshold(Entry e) {
        if (e == null) return 128;
        // Bands key on the base sell price floored at 1, so an item that cannot be sold falls into
        // the 512-unit band.
        long v = Math.max(e.baseSellPrice, 1);
        if (v <= 5)    return 512; // dust/seeds — many units per step
        if (v <= 50)   return 128;
        if (v <= 500)  return 32;
        if (v <= 5000) return 8;
        return 2;                  // expensive items — few units per step
    }

    /** Side-effect-free walk for the sell price. Trend saturation counters only
     *  move on executed trades. */
    public static TradeQuote quoteSell(Entry item, int count) {
        if (item == null || count <= 0) return new TradeQuote(0L, 0, 0);
        int satLimit = getSaturationThreshold(item);
        int trend = item.currentTrend;
        int recent = RECENT_SALES.getOrDefault(item.itemId, 0);
        long total = 0;
        int remaining = count;
        while (remaining > 0) {
            // The batch is the units left before the next trend step, but at least 1, so a counter
            // already at or past the threshold still makes progress. Example with threshold 32, 30
            // recent and 40 units: 2 units at the current trend, 32 units two points lower, then 6
            // units four points lower, leaving the counter at 6.
            int batch = Math.min(remaining, Math.max(1, satLimit - recent));
            // Same formula as applyTrend, but taken from the walked trend of each batch rather
            // than from the displayed price.
            long buy = Math.max(1L, (item.baseBuyPrice * (100 + trend)) / 100);
            long sell;
            if (item.baseSellPrice <= 0) sell = 0L;
            else sell = Math.max(1L, (item.baseSellPrice * (100 + item.sellTrend(trend))) / 100);
            // Items without a base buy price skip the clamp, so their sell is limited only by
            // their own base.
            if (item.baseBuyPrice > 0) sell = EconomyGuards.clampSell(buy, sell);
            try {
                total = Math.addExact(total, Math.multiplyExact(sell, (long) batch));
            } catch (ArithmeticException overflow) {
                // Overflowing batch price: report it as unreachable rather than
                // as a short, negative quote.
                return new TradeQuote(Long.MAX_VALUE, trend, recent);
            }
            recent += batch; remaining -= batch;
            // Each filled batch lowers the trend by 2 and restarts the counter, never below -60,
            // so a large sale is priced along a falling curve rather than at one price.
            if (recent >= satLimit) {
                recent = 0;
                trend = Math.max(-60, trend - 2);
            }
        }
        return new TradeQuote(total, trend, recent);
    }

    /** Commit a completed sale: persist the walked supply state and broadcast
     *  the trend only when it actually moved. */
    public static void executeSale(Entry item, TradeQuote quote) {
        if (item == null || quote == null) return;
        // The counter is stored even when it is 0 so the key stays present; decaySalesSupply
        // treats presence, not the count, as recent selling.
        RECENT_SALES.put(item.itemId, quote.finalRecent);
        // Skips applying and broadcasting when the walk crossed no batch boundary.
        if (item.currentTrend != quote.finalTrend) {
            item.applyTrend(quote.finalTrend); // also writes TRENDS
            TRENDS.put(item.itemId, quote.finalTrend);
            broadcastMarketTrends();
        }
    }

    /** Side-effect-free walk for the buy price; see {@link #quoteSell}. */
    public static TradeQuote quoteBuy(Entry item, int count) {
        if (item == null || count <= 0) return new TradeQuote(0L, 0, 0);
        int satLimit = getSaturationThreshold(item);
        int trend = item.currentTrend;
        int recent = RECENT_PURCHASES.getOrDefault(item.itemId, 0);
        long total = 0;
        int remaining = count;
        while (remaining > 0) {
            int batch = Math.min(remaining, Math.max(1, satLimit - recent));
            // An item with no base buy price still quotes 1 per unit because of the floor.
            long buy = Math.max(1L, (item.baseBuyPrice * (100 + trend)) / 100);
            try {
                total = Math.addExact(total, Math.multiplyExact(buy, (long) batch));
            } catch (ArithmeticException overflow) {
                // As in quoteSell, an overflow reports Long.MAX_VALUE and keeps the trend and
                // counter from the step that overflowed.
                return new TradeQuote(Long.MAX_VALUE, trend, recent);
            }
            recent += batch; remaining -= batch;
            // Buying raises the trend by 2 per filled batch, capped at 60.
            if (recent >= satLimit) { recent = 0; trend = Math.min(60, trend + 2); }
        }
        return new TradeQuote(total, trend, recent);
    }

    /** Commit a completed purchase; see {@link #executeSale}. */
    public static void executePurchase(Entry item, TradeQuote quote) {
        if (item == null || quote == null) return;
        RECENT_PURCHASES.put(item.itemId, quote.finalRecent);
        if (item.currentTrend != quote.finalTrend) {
            item.applyTrend(quote.finalTrend);
            TRENDS.put(item.itemId, quote.finalTrend);
            broadcastMarketTrends();
        }
    }

    /** Called when a player sells an item; increments saturation. */
    public static void recordSale(String itemId, int count) {
        // Quotes work regardless of the supply-demand setting; only recording is gated.
        if (!MonetaryConfig.isSupplyDemandEnabled() || count <= 0 || itemId == null) return;
        Entry item = get(itemId);
        if (item == null) return;
        executeSale(item, quoteSell(item, count));
    }

    /** Called when a player purchases an item; increments saturation. */
    public static void recordPurchase(String itemId, int count) {
        if (!MonetaryConfig.isSupplyDemandEnabled() || count <= 0 || itemId == null) return;
        Entry item = get(itemId);
        if (item == null) return;
        executePurchase(item, quoteBuy(item, count));
    }

    /**
     * Moves negative trends of items that haven't been sold recently, and positive
     * trends of items that haven't been bought recently, back towards zero, then
     * resets both counters.
     */
    public static void decaySalesSupply() {
        if (!MonetaryConfig.isSupplyDemandEnabled()) return;
        boolean changed = false;
        // Recovery decays the trend itself, not only the display price.
        for (Entry item : CATALOG.list) {
            // a trade that filled a batch leaves its counter at 0 but is still recent
            boolean sold = RECENT_SALES.containsKey(item.itemId);
            boolean bought = RECENT_PURCHASES.containsKey(item.itemId);
            // Each pass moves a trend at most 2 towards zero and never past it: -5 becomes -3 and
            // -1 becomes 0. A negative trend only recovers when the item had no sales this period,
            // and a positive one only when it had no purchases.
            if (!sold && item.currentTrend < 0) {
                item.applyTrend(Math.min(0, item.currentTrend + 2));
                changed = true;
            } else if (!bought && item.currentTrend > 0) {
                item.applyTrend(Math.max(0, item.currentTrend - 2));
                changed = true;
            }
        }
        // Clearing after the loop drops any partial batch progress, so every period starts each
        // item's counter at 0.
        RECENT_SALES.clear();
        RECENT_PURCHASES.clear();
        if (changed) broadcastMarketTrends();
    }

    public static Map<String, Integer> currentTrends() {
        Map<String, Integer> trends = new HashMap<>();
        for (Entry item : CATALOG.list) {
            // Only non-zero trends are sent; an item absent from the map is at trend 0.
            if (item.currentTrend != 0) trends.put(item.itemId, item.currentTrend);
        }
        return trends;
    }

    private static void broadcastMarketTrends() {
        // A failed broadcast is logged and swallowed so it cannot interrupt the trade that moved
        // the trend.
        try {
            PacketHandler.sendToAll(new SyncMarketTrendsPacket(
                MarketFluctuationManager.getCurrentNews(),
                MarketFluctuationManager.getEventSecondsRemaining(),
                currentTrends()));
        } catch (RuntimeException e) {
            LOGGER.debug("[Monetary] Could not broadcast market trends", e);
        }
    }

    public static Path getConfigFile() {
        // Falls back to a relative path when FMLPaths is unavailable
        try {
            Path p = FMLPaths.CONFIGDIR.get().resolve("monetary").resolve("market.json");
            // The legacy file is used only when the new one is missing and the legacy one exists;
            // otherwise the new path is returned and defaults land there.
            if (!Files.exists(p)) {
                Path legacy = FMLPaths.CONFIGDIR.get().resolve("industrial_empire").resolve("market.json");
                if (Files.exists(legacy)) p = legacy;
            }
            return p;
        } catch (RuntimeException e) {
            return new File("config/monetary/market.json").toPath();
        }
    }

    public static void reload() {
        reload(null);
    }

    public static void reload(ResourceManager rm) {
        apply(load(rm));
    }

    /** Phase 1 of a reload: read market.json and every datapack market file into
     *  a pending entry list without touching the live catalog. */
    public static List<Entry> load(ResourceManager rm) {
        Path configFile = getConfigFile();
        // Defaults are copied only when the file is missing. If that fails, the read below fails
        // and is logged, and with nothing loaded the live catalog is kept.
        if (!Files.exists(configFile)) {
            generateDefaults(configFile);
        }

        Map<String, Entry> pending = new HashMap<>();
        List<Entry> pendingList = new ArrayList<>();

        // 1. Load main market.json (manual overrides)
        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(reader);
            parseMarketJson(el, pending, pendingList);
        } catch (Exception e) {
            LOGGER.error("[Monetary] Error loading market.json: {}", e.getMessage());
        }

        // 2. Scan and load datapack JSON files in monetary/market/*.json
        if (rm != null) {
            try {
                Map<ResourceLocation, Resource> datapackFiles = rm.m_214159_(
                    "monetary/market", loc -> loc.m_135815_().endsWith(".json")
                );
                for (Map.Entry<ResourceLocation, Resource> entry : datapackFiles.entrySet()) {
                    ResourceLocation loc = entry.getKey();
                    Resource resource = entry.getValue();
                    try (BufferedReader br = resource.m_215508_()) {
                        JsonElement el = JsonParser.parseReader(br);
                        parseMarketJson(el, pending, pendingList);
                        LOGGER.info("[Monetary] Loaded market datapack file: {}", loc);
                    } catch (Exception e) {
                        LOGGER.error("[Monetary] Error parsing datapack {}: {}", loc, e.getMessage());
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.error("[Monetary] Could not scan datapacks for market commodities: {}", e.getMessage());
            }
        }

        return pendingList;
    }

    /** Phase 2 of a reload: install the loaded entries as the anchor catalog,
     *  dropping derived prices and reapplying stored trends. The catalog is
     *  replaced wholesale. A null or empty list keeps the current catalog. */
    public static synchronized void apply(List<Entry> pending) {
        if (pending != null && !pending.isEmpty()) {
            // ANCHOR_SRC is a plain LinkedHashMap; every method that touches it is synchronized on
            // the class.
            ANCHOR_SRC.clear();
            for (Entry e : pending) ANCHOR_SRC.put(e.itemId, e);
            // A reload drops derivation state: derived items leave the catalog until applyDerived
            // runs again, and loaded entries start with recipeOutput false.
            POTENTIAL = Collections.emptyMap();
            DERIVED_IDS = Collections.emptySet();
            for (Entry e : pending) {
                // TRENDS outlives reloads, so an item keeps its trend when its definition is
                // replaced.
                Integer trend = TRENDS.get(e.itemId);
                if (trend != null && trend != 0) e.applyTrend(trend);
            }
            CATALOG = new Catalog(pending);
        }

        LOGGER.info("[Monetary] Loaded {} market commodities.", CATALOG.list.size());
        // The event fires even when an empty list left the catalog as it was.
        KubeJSCompat.postMarketEvent();
    }

    public static synchronized void resetServerState() {
        RECENT_SALES.clear();
        RECENT_PURCHASES.clear();
        // applyTrend(0) resets display prices and stores 0 in TRENDS, which is then cleared.
        for (Entry entry : CATALOG.list) if (entry.currentTrend != 0) entry.applyTrend(0);
        TRENDS.clear();
    }

    public static void parseMarketJson(JsonElement el, Map<String, Entry> itemsMap, List<Entry> list) {
        if (el == null) return;
        
        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            JsonArray marketArray = null;
            // "market" takes precedence over "items"; either must be a JSON array, otherwise the
            // exception ends parsing of that file and is logged in load.
            if (obj.has("market")) {
                marketArray = obj.getAsJsonArray("market");
            } else if (obj.has("items")) {
                marketArray = obj.getAsJsonArray("items");
            }

            if (marketArray != null) {
                for (JsonElement item : marketArray) {
                    if (item.isJsonObject()) {
                        parseEntry(item.getAsJsonObject(), itemsMap, list);
                    }
                }
            } else if (obj.has("id")) {
                parseEntry(obj, itemsMap, list);
            }
        } else if (el.isJsonArray()) {
            for (JsonElement item : el.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    parseEntry(item.getAsJsonObject(), itemsMap, list);
                }
            }
        }
    }

    private static void parseEntry(JsonObject obj, Map<String, Entry> itemsMap, List<Entry> list) {
        if (!obj.has("id")) return;
        String id = obj.get("id").getAsString();
        String name = obj.has("name") ? obj.get("name").getAsString() : id;
        long buy, sell;
        try { // a malformed price skips its entry, not the rest of the file
            // A missing price counts as 0.
            buy = obj.has("buy") ? obj.get("buy").getAsLong() : 0;
            sell = obj.has("sell") ? obj.get("sell").getAsLong() : 0;
        } catch (RuntimeException e) {
            LOGGER.error("[Monetary] Skipped market entry {}: {}", id, e.getMessage());
            return;
        }
        String category = obj.has("category") ? obj.get("category").getAsString() : "general";

        Entry entry = new Entry(id, name, buy, sell, category);
        itemsMap.put(id, entry);
        // A later definition of the same id replaces the earlier one.
        list.removeIf(old -> old.itemId.equals(id));
        list.add(entry);
    }

    private static void generateDefaults(Path configFile) {
        try {
            if (configFile.getParent() != null) Files.createDirectories(configFile.getParent());
            // Copy default resource file
            try (InputStream in = MarketDatabase.class.getResourceAsStream("/data/monetary/default_market.json")) {
                if (in != null) {
                    Files.copy(in, configFile);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[Monetary] Failed to copy default market.json: {}", e.getMessage());
        }
    }

    /** Adds or replaces a single entry, recording it as an anchor and keeping
     *  the existing recipe-output flag and stored trend. */
    public static synchronized void registerDynamic(String itemId, String name, long baseBuyPrice, long baseSellPrice, String category) {
        Entry entry = new Entry(itemId, name, baseBuyPrice, baseSellPrice, category);
        // Record as an anchor so a later re-derivation projects over it.
        ANCHOR_SRC.put(itemId, entry);
        Entry existing = CATALOG.items.get(itemId);
        // A replaced entry keeps its recipe-output flag; a new item starts without it. Either way
        // the entry moves to the end of the list.
        if (existing != null) entry.recipeOutput = existing.recipeOutput;
        // Apply any stored trend for this item if one exists
        Integer trend = TRENDS.get(itemId);
        if (trend != null && trend != 0) {
            entry.applyTrend(trend);
        }
        List<Entry> next = new ArrayList<>(CATALOG.list);
        next.removeIf(old -> old.itemId.equals(itemId));
        next.add(entry);
        CATALOG = new Catalog(next);
    }

    public static synchronized void removeDynamic(String itemId) {
        // Removes any anchor, including ones from market.json, until the next reload. The stored
        // trend stays in TRENDS and is reapplied if the id is registered again.
        ANCHOR_SRC.remove(itemId);
        List<Entry> next = new ArrayList<>(CATALOG.list);
        next.removeIf(entry -> entry.itemId.equals(itemId));
        CATALOG = new Catalog(next);
    }

    // ── derivation ───────────────────────────────────────────────────────────
    // Genuine price anchors (loaded market entries and dynamic registrations),
    // in insertion order. The pricer reads these via anchors(); derived prices
    // are projected on top of them through applyDerived.
    private static final Map<String, Entry> ANCHOR_SRC = new LinkedHashMap<>();
    /** Unscaled recipe-ingredient cost view (see potentialCost). */
    private static volatile Map<String, Double> POTENTIAL = Collections.emptyMap();
    /** Item ids currently priced by derivation. */
    private static volatile Set<String> DERIVED_IDS = Collections.emptySet();

    /** Unscaled recipe-ingredient cost of an item, rounded up; -1 when no cost
     *  is known. */
    public static long potentialCost(String itemId) {
        Double c = POTENTIAL.get(itemId);
        if (c == null || c.isNaN() || c < 0) return -1L;
        // Values at or beyond the long range, including infinity, are capped rather than cast.
        if (c >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;
        // Subtracting 1e-9 absorbs floating-point noise before rounding up: 12.0000000001 gives
        // 12, 12.3 gives 13.
        return (long) Math.ceil(c - 1e-9);
    }

    /** Whether the item currently carries a derived price. */
    public static boolean isDerived(String itemId) {
        return DERIVED_IDS.contains(itemId);
    }

    /** The genuine anchor catalog keyed by item, with base buy and sell values,
     *  in insertion order. */
    public static synchronized Map<String, RecipePricer.Anchor> anchors() {
        // Returns a fresh copy so callers can use it outside the lock.
        Map<String, RecipePricer.Anchor> out = new LinkedHashMap<>();
        for (Entry e : ANCHOR_SRC.values()) {
            out.put(e.itemId, new RecipePricer.Anchor(e.baseBuyPrice, e.baseSellPrice));
        }
        return out;
    }

    /** Publish a derived snapshot over the anchor catalog. Anchors keep their
     *  buy price and get their sell capped by the snapshot; derived items not
     *  anchored get the derived buy and sell under the given category. Both get
     *  the recipe-output flag, and stored trends still apply. */
    public static synchronized void applyDerived(RecipePricer.Snapshot snap, String category) {
        List<Entry> next = new ArrayList<>();
        for (Entry a : ANCHOR_SRC.values()) {
            Long sellCap = snap.anchorSell.get(a.itemId);
            // Example: a cap of 40 on an anchor whose base sell is 50 gives 40; a cap above the
            // base has no effect.
            long sell = sellCap != null ? Math.min(sellCap, a.baseSellPrice) : a.baseSellPrice;
            // Fresh entries are built from base prices, so trend-adjusted prices on the anchor
            // objects never carry over and the anchors stay untouched.
            Entry e = new Entry(a.itemId, a.name, a.baseBuyPrice, sell, a.category);
            e.recipeOutput = snap.recipeOutputs.contains(a.itemId);
            next.add(e);
        }
        Set<String> derivedIds = new HashSet<>();
        for (Map.Entry<String, RecipePricer.Price> en : snap.derived.entrySet()) {
            String id = en.getKey();
            // An anchored id keeps its anchor entry, already added above, instead of the derived
            // price.
            if (ANCHOR_SRC.containsKey(id)) continue;
            // Derived entries use their id as display name.
            Entry e = new Entry(id, id, en.getValue().buy, en.getValue().sell, category);
            e.recipeOutput = snap.recipeOutputs.contains(id);
            next.add(e);
            derivedIds.add(id);
        }
        install(next, Collections.unmodifiableMap(new HashMap<>(snap.potential)), Collections.unmodifiableSet(derivedIds));
    }

    /** Drop all derived prices, restoring anchors-only catalog contents. */
    public static synchronized void revertDerived() {
        List<Entry> next = new ArrayList<>();
        // Reverted entries lose their recipe-output flag.
        for (Entry a : ANCHOR_SRC.values()) next.add(new Entry(a.itemId, a.name, a.baseBuyPrice, a.baseSellPrice, a.category));
        install(next, Collections.emptyMap(), Collections.emptySet());
    }

    private static void install(List<Entry> next, Map<String, Double> potential, Set<String> derivedIds) {
        for (Entry e : next) {
            // Stored trends are applied before publishing, so no reader sees a new entry at its
            // untrended price.
            Integer trend = TRENDS.get(e.itemId);
            if (trend != null && trend != 0) e.applyTrend(trend);
        }
        // Derivation state is published before the catalog that relies on it.
        POTENTIAL = potential;
        DERIVED_IDS = derivedIds;
        CATALOG = new Catalog(next);
    }

    public static Entry get(String itemId) {
        return CATALOG.items.get(itemId);
    }

    public static List<Entry> getAll() {
        // The list is unmodifiable and keeps its contents after a catalog swap, but its entries
        // change in place when trends apply.
        return CATALOG.list;
    }

    /**
     * Client-side: replaces the local catalog with items received from the server.
     */
    public static synchronized void applyClientSync(List<Entry> items) {
        if (items == null) return;
        // Unlike apply, an empty list is installed as is and empties the local catalog; anchors,
        // trends and derivation state are left alone.
        CATALOG = new Catalog(items);
    }
}
