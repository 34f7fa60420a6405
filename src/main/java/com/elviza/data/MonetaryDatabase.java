package com.elviza.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.elviza.compat.kubejs.KubeJSCompat;
import com.elviza.economy.EconomyGuards;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;

import org.slf4j.Logger;

/**
 * Static catalog of techs, contracts, divisions, division tiers and shop items. Each collection
 * reference is replaced whole by a fresh unmodifiable copy and never edited in place, so a reader
 * that grabs a reference sees one complete version.
 */
public class MonetaryDatabase {
    public static class Tech {
        public String id;
        public String name;
        public long rp;
        public long rep;
        public int tier;
        public List<String> requires = new ArrayList<>();
    }

    public static class ContractLine {
        public String item;
        public int count;
    }

    public static class Contract {
        public String id;
        public String name;
        public String tech;
        public List<ContractLine> lines = new ArrayList<>();
        public long pay;
        public long rep;
        public long rp;
        public boolean repeat;
        public long value;
        public int cooldownTicks;
        public int maxPerDay;
    }

    public static class DivisionTier {
        public long cost;
        public long rep;
        public int contracts;
        public String tech;
    }

    public static class ShopItem {
        public String item;
        public int count;
        public long price;
        public long research;
        public String tech;
    }

    // Dados em mem\u00f3ria (inicializados vazios)
    public static volatile Map<String, Tech> TECHS = Collections.emptyMap();
    /**
     * Volatile lets a reader on any thread see the latest swapped reference without locking.
     * Writers go through the synchronized methods below.
     */
    public static volatile List<Contract> CONTRACTS = Collections.emptyList();
    public static volatile List<String> DIVISIONS = Collections.emptyList();
    public static volatile Map<Integer, DivisionTier> DIVISION_TIERS = Collections.emptyMap();
    public static volatile List<ShopItem> SHOP_ITEMS = Collections.emptyList();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    /**
     * Resultado puro do parse dos JSONs (sem tocar estado do mod). It is swapped
     * into the live static references by {@link #apply}.
     */
    public static final class Snapshot {
        final Map<String, Tech> techs = new HashMap<>();
        final List<Contract> contracts = new ArrayList<>();
        final List<String> divisions = new ArrayList<>();
        final Map<Integer, DivisionTier> divisionTiers = new HashMap<>();
        final List<ShopItem> shopItems = new ArrayList<>();
    }

    /**
     * Prefers config/monetary and uses config/industrial_empire only when that folder exists and
     * monetary does not. If neither exists it returns the monetary path, and readers then fall
     * back to the bundled files.
     */
    public static Path getConfigDir() {
        try {
            Path p = FMLPaths.CONFIGDIR.get().resolve("monetary");
            if (Files.exists(p)) return p;
            Path legacy = FMLPaths.CONFIGDIR.get().resolve("industrial_empire");
            return Files.exists(legacy) ? legacy : p;
        } catch (RuntimeException e) {
            return new File("config/monetary").toPath();
        }
    }

    public static void reload() {
        reload(null);
    }

    /**
     * Parse config + datapack contracts, then swap the result in.
     */
    public static void reload(ResourceManager resourceManager) {
        // Parsing finishes before anything is published, so a failing file never leaves the
        // catalog half-updated.
        apply(load(resourceManager));
    }

    /**
     * Pure parse — reads the {@code data/monetary/} JSONs (config overrides,
     * falling back to the bundled copy) plus, if a {@link ResourceManager} is given,
     * every {@code monetary/contracts/*.json} datapack file. Does not modify
     * any mod state.
     */
    public static Snapshot load(ResourceManager resourceManager) {
        Snapshot s = new Snapshot();
        loadTechs(s.techs);
        loadContracts(s.contracts);
        loadDivisions(s.divisions, s.divisionTiers);
        loadShop(s.shopItems);
        // Datapack contracts are merged after contracts.json, so a datapack contract with the same
        // id replaces the config one.
        if (resourceManager != null) {
            try {
                Map<ResourceLocation, Resource> files =
                        resourceManager.m_214159_("monetary/contracts", (loc) -> loc.m_135815_().endsWith(".json"));

                for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
                    // Each file has its own try, so a malformed file is logged and skipped without
                    // losing the other files.
                    try (BufferedReader br = entry.getValue().m_215508_()) {
                        JsonElement json = JsonParser.parseReader(br);
                        loadContractsJson(json, s.contracts);
                        LOGGER.info("[MonetaryDatabase] Loaded contract datapack file: {}", entry.getKey());
                    } catch (Exception e) {
                        LOGGER.error("[MonetaryDatabase] Error parsing contract datapack {}: {}", entry.getKey(), e.getMessage());
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.error("[MonetaryDatabase] Could not scan datapacks for contracts: {}", e.getMessage());
            }
        }
        return s;
    }

    /**
     * Swap a parsed {@link Snapshot} into the live static references, after clamping
     * repeatable contract pays, then fire the KubeJS contract event. An empty
     * snapshot for a category keeps the current value.
     */
    public static synchronized void apply(Snapshot s) {
        // Clamped before publishing so no reader sees an unclamped repeatable pay. This mutates
        // the parsed Contract objects themselves.
        for (Contract c : s.contracts) clampRepeatablePay(c);

        // An empty category keeps the old value, so a missing or broken file cannot wipe the
        // catalog. A file that lists zero entries cannot clear a category either.
        if (!s.techs.isEmpty()) TECHS = Collections.unmodifiableMap(new HashMap<>(s.techs));
        if (!s.contracts.isEmpty()) CONTRACTS = Collections.unmodifiableList(new ArrayList<>(s.contracts));
        if (!s.divisions.isEmpty()) DIVISIONS = Collections.unmodifiableList(new ArrayList<>(s.divisions));
        if (!s.divisionTiers.isEmpty()) DIVISION_TIERS = Collections.unmodifiableMap(new HashMap<>(s.divisionTiers));
        if (!s.shopItems.isEmpty()) SHOP_ITEMS = Collections.unmodifiableList(new ArrayList<>(s.shopItems));

        LOGGER.info("[MonetaryDatabase] Loaded {} techs, {} contracts, {} divisions, {} shop items.",
                TECHS.size(), CONTRACTS.size(), DIVISIONS.size(), SHOP_ITEMS.size());

        // KubeJS can add/replace contracts here — fire after the list is in place.
        KubeJSCompat.postContractEvent();
    }

    /** Re-clamp repeatable contract pays against the current market (no re-read of
     *  config). Synchronized and idempotent. */
    public static synchronized void reclampRepeatables() {
        // Pay is only ever lowered, never restored, so a later rise in material cost does not
        // raise a pay that was already clamped.
        for (Contract c : CONTRACTS) clampRepeatablePay(c);
    }

    /**
     * Merge contracts parsed from one datapack file into {@code out}. Accepts a bare
     * array, a single contract object, or {@code {"contracts": [...]}}; a contract
     * whose {@code id} matches an existing one replaces it.
     */
    public static void loadContractsJson(JsonElement json, List<Contract> out) {
        if (json == null) return;
        JsonArray arr;
        if (json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();
            // The "contracts" wrapper is checked before "id", so an object with both is read as a
            // wrapper. Objects with neither, and primitives, are ignored.
            if (obj.has("contracts") && obj.get("contracts").isJsonArray()) {
                arr = obj.getAsJsonArray("contracts");
                for (JsonElement e : arr) addContractJson(e, out);
            } else if (obj.has("id")) {
                addContractJson(obj, out);
            }
        } else if (json.isJsonArray()) {
            arr = json.getAsJsonArray();
            for (JsonElement e : arr) addContractJson(e, out);
        }
    }

    private static void addContractJson(JsonElement e, List<Contract> out) {
        if (!e.isJsonObject()) return;
        Contract c = GSON.fromJson(e, Contract.class);
        if (c == null || c.id == null) return;
        // A replaced contract moves to the end of the list rather than keeping its old position.
        out.removeIf(x -> x.id.equals(c.id));
        out.add(c);
    }

    /**
     * Register (or replace, by id) a contract at runtime. Subject to repeatable
     * pay clamping.
     */
    public static synchronized void registerDynamicContract(Contract c) {
        if (c == null || c.id == null) return;
        clampRepeatablePay(c);
        // Copy-then-swap keeps any list a reader already holds unchanged.
        List<Contract> next = new ArrayList<>(CONTRACTS);
        next.removeIf(x -> x.id.equals(c.id));
        next.add(c);
        CONTRACTS = Collections.unmodifiableList(next);
    }

    /** Remove a previously registered runtime contract by id. */
    public static synchronized void removeDynamicContract(String id) {
        if (id == null) return;
        List<Contract> next = new ArrayList<>(CONTRACTS);
        // An unknown id still republishes an equal copy of the list.
        next.removeIf(x -> x.id.equals(id));
        CONTRACTS = Collections.unmodifiableList(next);
    }

    /**
     * Cap a repeatable contract's pay against the buy cost of its materials (see
     * {@link #clampPay}). One-shot contracts are left alone. If any material can't
     * be priced on the market the clamp is skipped here and a warning is logged.
     *
     * <p>Uses the initial (configured) buy price, never the current dynamic price.
     */
    private static void clampRepeatablePay(Contract c) {
        if (!c.repeat) return;
        long matBuy = materialsBuyCost(c, false);
        // -1 means some material has no price.
        if (matBuy < 0L) {
            LOGGER.warn("[MonetaryDatabase] contract {} has materials not priced on the market: pay {} not clamped at load (still clamped at delivery when priceable)", c.id, c.pay);
            return;
        }
        long clamped = clampPay(c.pay, matBuy);
        if (clamped < c.pay) {
            LOGGER.warn("[MonetaryDatabase] contract {} pay {} -> {} (materials buy cost {})", c.id, c.pay, clamped, matBuy);
            c.pay = clamped;
        }
    }

    /** Pure clamp via {@link EconomyGuards#clampContractPay}. A material-free
     *  repeatable has no farmable cost, so any positive pay is clamped to 0. */
    public static long clampPay(long pay, long materialsCost) {
        // A material-free repeatable: pay 500 becomes 0, while a pay of 0 or below is kept as is.
        if (materialsCost == 0L) return Math.min(pay, 0L);
        return EconomyGuards.clampContractPay(pay, materialsCost);
    }

    /**
     * Sum of {@code buyPrice×count} over the contract's line items. Tag lines
     * ({@code #namespace:tag}) resolve to their cheapest member with a known buy
     * price. Returns {@code -1} if any item/tag can't be priced on the market, and
     * {@code 0} if the contract has no materials. Saturates instead of overflowing.
     *
     * @param considerPotentialCosts whether the current buy price is used instead
     *        of the configured base buy price
     */
    public static long materialsBuyCost(Contract c, boolean considerPotentialCosts) {
        // A null line list makes the contract unpriceable. An empty list yields 0.
        if (c == null || c.lines == null) return -1;
        long total = 0;
        for (ContractLine l : c.lines) {
            // One bad line makes the whole contract unpriceable, not just that line.
            if (l.item == null || l.count <= 0) return -1;
            long unit = l.item.startsWith("#")
                    ? cheapestTagBuy(l.item, considerPotentialCosts)
                    : buyOf(l.item, considerPotentialCosts);
            if (unit < 0) return -1;
            // Two lines, 3 × 12 and 1 × 40, total 76.
            total = saturatingAdd(total, saturatingMul(unit, l.count));
        }
        return total;
    }

    /** Market buy price of an item (current or base), replaced by its potential
     *  cost when that is lower or no market price is known; -1 if neither exists. */
    private static long buyOf(String itemId, boolean considerPotentialCosts) {
        MarketDatabase.Entry e = MarketDatabase.get(itemId);
        long marketBuy = e == null ? -1 : (considerPotentialCosts ? e.buyPrice : e.baseBuyPrice);
        long potCost = MarketDatabase.potentialCost(itemId);
        // A potential cost of 0 is accepted, but a market price of 0 or less counts as unknown.
        // Market 100 with potential 80 gives 80. Market 0 with potential -1 gives -1.
        if (potCost >= 0 && (marketBuy <= 0 || potCost < marketBuy)) return potCost;
        return marketBuy > 0 ? marketBuy : -1;
    }

    private static long saturatingMul(long a, long b) {
        // Exact only when the high half is zero and the low half is non-negative.
        long hi = Math.multiplyHigh(a, b);
        long lo = a * b;
        // Long.MAX_VALUE × 2 gives hi 0 and lo -2, so the result saturates to Long.MAX_VALUE.
        return (hi != 0 || lo < 0) ? Long.MAX_VALUE : lo;
    }

    private static long saturatingAdd(long a, long b) {
        // Both inputs are non-negative here (unit ≥ 0 and count > 0 are checked above), so a
        // negative sum can only come from overflow.
        long r = a + b;
        return r < 0 ? Long.MAX_VALUE : r;
    }

    /** Cheapest pricing-known member of an {@code #namespace:tag} item tag, or -1.
     *  Real registry tags are used when available; if no member could be priced,
     *  falls back to {@link EconomyGuards#tagFallbackMatch} over the market entries. */
    private static long cheapestTagBuy(String tagId, boolean considerPotentialCosts) {
        long best = Long.MAX_VALUE;
        try {
            // Drops the leading '#'. An invalid id throws and is caught below.
            ResourceLocation rl = new ResourceLocation(tagId.substring(1));
            TagKey<Item> tag = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), rl);
            ITag<Item> named = ForgeRegistries.ITEMS.tags().getTag(tag);
            // An unbound tag prices nothing and goes to the name-matching fallback.
            if (named.isBound()) {
                for (Item item : named) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
                    long cost = key == null ? -1 : buyOf(key.toString(), considerPotentialCosts);
                    if (cost >= 0 && cost < best) best = cost;
                }
            }
        } catch (RuntimeException ignored) {
            // Malformed or unavailable tag lookup: fall back to the matching below.
        }
        // The fallback runs only when no registry member could be priced.
        if (best == Long.MAX_VALUE) {
            for (MarketDatabase.Entry e : MarketDatabase.getAll()) {
                long cost = buyOf(e.itemId, considerPotentialCosts);
                if (cost >= 0 && cost < best && EconomyGuards.tagFallbackMatch(tagId, e.itemId)) best = cost;
            }
        }
        return best == Long.MAX_VALUE ? -1 : best;
    }

    private static Reader getReader(String filename) {
        try {
            Path filePath = getConfigDir().resolve(filename);
            // A config file replaces the bundled file entirely. Entries are not merged between
            // them.
            if (Files.exists(filePath)) {
                return Files.newBufferedReader(filePath, StandardCharsets.UTF_8);
            }
            InputStream is = MonetaryDatabase.class.getResourceAsStream("/data/monetary/" + filename);
            if (is != null) {
                return new InputStreamReader(is, StandardCharsets.UTF_8);
            }
            // No reader means the loader adds nothing, and apply then keeps the current value for
            // that category.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> void loadArray(String filename, Class<T> clazz, Consumer<T> action) {
        try (Reader reader = getReader(filename)) {
            if (reader != null) {
                // The top level must be an array. If an element fails to map, the rest of the file
                // is dropped, but entries already accepted stay in the output.
                JsonArray arr = JsonParser.parseReader(reader).getAsJsonArray();
                for (JsonElement el : arr) {
                    T item = GSON.fromJson(el, clazz);
                    if (item != null) action.accept(item);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[MonetaryDatabase] Error parsing {}: {}", filename, e.getMessage());
        }
    }

    private static void loadTechs(Map<String, Tech> out) {
        // A duplicate tech id keeps the later entry. Duplicate ids in contracts.json are all kept.
        loadArray("techs.json", Tech.class, t -> { if (t.id != null) out.put(t.id, t); });
    }

    private static void loadContracts(List<Contract> out) {
        loadArray("contracts.json", Contract.class, c -> { if (c.id != null) out.add(c); });
    }

    private static void loadDivisions(List<String> divs, Map<Integer, DivisionTier> tiers) {
        try (Reader reader = getReader("divisions.json")) {
            if (reader != null) {
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                if (obj.has("divisions")) {
                    JsonArray arr = obj.getAsJsonArray("divisions");
                    // A non-string entry throws and stops the rest of divisions.json, including
                    // tiers.
                    for (JsonElement el : arr) divs.add(el.getAsString());
                }
                if (obj.has("tiers")) {
                    JsonArray arr = obj.getAsJsonArray("tiers");
                    for (int i = 0; i < arr.size(); i++) {
                        JsonElement el = arr.get(i);
                        if (el.isJsonNull()) continue; // null slots are skipped, keeping the index as tier number
                        DivisionTier dt = GSON.fromJson(el, DivisionTier.class);
                        // The tier number is the array index, starting at 0. [null, {...}] defines
                        // only tier 1.
                        tiers.put(i, dt);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("[MonetaryDatabase] Error parsing divisions.json: {}", e.getMessage());
        }
    }

    private static void loadShop(List<ShopItem> out) {
        // Shop entries without an item are dropped.
        loadArray("shop.json", ShopItem.class, s -> { if (s.item != null) out.add(s); });
    }

    /**
     * Applies the server-authoritative catalog on a client, replacing the local
     * catalog. Each collection is applied only if non-null.
     */
    public static synchronized void applyClientSync(Map<String, Tech> techs, List<Contract> contracts,
            List<String> divisions, Map<Integer, DivisionTier> divisionTiers, List<ShopItem> shopItems) {
        // Here null means keep, and an empty collection does clear a category, unlike apply. No
        // pay clamping or KubeJS event happens here.
        if (techs != null) TECHS = Collections.unmodifiableMap(new HashMap<>(techs));
        if (contracts != null) CONTRACTS = Collections.unmodifiableList(new ArrayList<>(contracts));
        if (divisions != null) DIVISIONS = Collections.unmodifiableList(new ArrayList<>(divisions));
        if (divisionTiers != null) DIVISION_TIERS = Collections.unmodifiableMap(new HashMap<>(divisionTiers));
        if (shopItems != null) SHOP_ITEMS = Collections.unmodifiableList(new ArrayList<>(shopItems));
        LOGGER.info("[MonetaryDatabase] Applied server catalog sync: {} techs, {} contracts, {} divisions, {} shop items.",
                TECHS.size(), CONTRACTS.size(), DIVISIONS.size(), SHOP_ITEMS.size());
    }
}
