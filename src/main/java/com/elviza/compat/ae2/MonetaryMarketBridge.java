/*
 * Keeps a per-team market of item buy prices and credit balances in memory, filled from a JSON
 * config file, from a JSON string, or from MarketDatabase prices as a fallback. Public readers
 * call checkReload first. It re-reads the config no more than once per 3 seconds, and only when
 * the file's modification time has changed, then replaces each listed team's credits and item
 * tables. deductAndQueue subtracts a cost from a team's credits, queues a Transaction in memory
 * and appends it as one JSON line to a transactions file. pollPendingTransactions hands over that
 * queue and empties it, and all of this state is static and shared by every caller.
 */
package com.elviza.compat.ae2;

import appeng.api.stacks.AEItemKey;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elviza.data.MarketDatabase;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds per-team AE market prices and credits, loaded from a JSON config file
 * or a JSON string, and queues purchase transactions.
 */
public class MonetaryMarketBridge {

    /**
     * One priced item, stored under both its Item and its AEItemKey so a lookup from either side
     * reaches the same entry; every entry built here has a buyPrice above zero.
     */
    public static class MarketEntry {
        public final String itemId;
        public final Item item;
        public final AEItemKey aeKey;
        public final long buyPrice;

        public MarketEntry(String itemId, Item item, AEItemKey aeKey, long buyPrice) {
            this.itemId = itemId;
            this.item = item;
            this.aeKey = aeKey;
            this.buyPrice = buyPrice;
        }
    }

    /**
     * A team's balance plus three views of the same entries, which loadMarketData rebuilds
     * together; credits is volatile because getTeamCredits reads it without holding the class
     * lock.
     */
    public static class TeamMarket {
        public volatile long credits;
        public final Map<Item, MarketEntry> itemsByItem = new ConcurrentHashMap<>();
        public final Map<AEItemKey, MarketEntry> itemsByKey = new ConcurrentHashMap<>();
        public final List<MarketEntry> entryList = new CopyOnWriteArrayList<>();
    }

    /**
     * An immutable record of one accepted purchase, where time is the wall-clock milliseconds at
     * which it was queued.
     */
    public static class Transaction {
        public final String teamId;
        public final long cost;
        public final String itemId;
        public final long count;
        public final long time;

        public Transaction(String teamId, long cost, String itemId, long count, long time) {
            this.teamId = teamId;
            this.cost = cost;
            this.itemId = itemId;
            this.count = count;
            this.time = time;
        }
    }

    /**
     * Keyed by team id; teams are created on demand and nothing here ever removes them.
     */
    private static final Map<String, TeamMarket> TEAMS = new ConcurrentHashMap<>();
    /**
     * Filled by deductAndQueue and drained by pollPendingTransactions.
     */
    private static final List<Transaction> PENDING_TRANSACTIONS = new CopyOnWriteArrayList<>();

    /**
     * Starts at 0, so the first checkReload call passes the 3 second throttle.
     */
    private static volatile long lastLoadTime = 0;
    private static volatile long lastFileTime = -1; // the config file's modification time when last read

    /**
     * Prefers monetary/ae_market.json under the config directory, then the legacy file at the
     * config root. If neither exists it still returns the first path, so callers see a missing
     * file. If FMLPaths throws, a path relative to the working directory is used instead.
     */
    private static Path getConfigFile() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("monetary").resolve("ae_market.json");
            if (Files.exists(path)) return path;
            // Fall back to the legacy filename when the current one is missing.
            Path legacyPath = FMLPaths.CONFIGDIR.get().resolve("industrial_empire_ae_market.json");
            return Files.exists(legacyPath) ? legacyPath : path;
        } catch (Throwable t) {
            return new File("config/monetary/ae_market.json").toPath();
        }
    }

    /**
     * Uses the same location and fallback as getConfigFile but has no legacy name, and the file
     * may not exist yet.
     */
    private static Path getTxFile() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve("monetary").resolve("ae_transactions.json");
        } catch (Throwable t) {
            return new File("config/monetary/ae_transactions.json").toPath();
        }
    }

    /**
     * A call 2000 ms after the previous attempt returns at once, while one 3500 ms after it goes
     * on to check the file.
     */
    public static synchronized void checkReload() {
        long now = System.currentTimeMillis();
        // Reload at most once every 3 seconds.
        if (now - lastLoadTime < 3000) return;
        // Set before the file is checked, so a skipped or failed reload still starts the 3 second
        // wait.
        lastLoadTime = now;

        Path configFile = getConfigFile();
        // With no config file, teams whose entry lists are empty receive default prices instead.
        if (!Files.exists(configFile)) {
            populateDefaultsFromMarketDatabase();
            return;
        }

        try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            // An unchanged file would reset credits spent since it was read.
            long fileTime = Files.getLastModifiedTime(configFile).toMillis();
            if (fileTime == lastFileTime) return;
            // Recorded before parsing, so a file that fails to parse is not read again until its
            // modification time changes.
            lastFileTime = fileTime;
            JsonElement json = JsonParser.parseReader(reader);
            // A JSON array or primitive at the top level is ignored and changes no state.
            if (!json.isJsonObject()) return;
            loadMarketData(json.getAsJsonObject());
        } catch (Exception e) {
            // Bad JSON and wrong value types are only logged; teams handled before the failure
            // keep their new values, and the rest keep their old ones.
            System.err.println("[MonetaryMarketBridge] Error loading market json: " + e.getMessage());
        }
    }

    /**
     * Copies every MarketDatabase entry that has a positive buy price and a resolvable item into
     * each existing team whose list is empty. Teams not yet in TEAMS get nothing, and teams that
     * already have entries are left alone.
     */
    private static void populateDefaultsFromMarketDatabase() {
        List<MarketDatabase.Entry> entries = MarketDatabase.getAll();
        for (TeamMarket team : TEAMS.values()) {
            if (!team.entryList.isEmpty()) continue;
            for (MarketDatabase.Entry entry : entries) {
                if (entry.buyPrice <= 0L) continue;
                ResourceLocation id = ResourceLocation.m_135820_(entry.itemId);
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                // Entries whose id yields no item, or yields Items.f_41852_, are skipped.
                if (item == null || item == Items.f_41852_) continue;
                AEItemKey key = AEItemKey.of(item);
                MarketEntry marketEntry = new MarketEntry(entry.itemId, item, key, entry.buyPrice);
                team.itemsByItem.put(item, marketEntry);
                team.itemsByKey.put(key, marketEntry);
                team.entryList.add(marketEntry);
            }
        }
    }

    /**
     * Parses the same layout as the config file and ignores null or empty input. It resets
     * lastLoadTime, so a checkReload within the next 3 seconds does nothing. lastFileTime is left
     * untouched, so a later change to the file can still overwrite this data.
     */
    public static synchronized void updateFromJsonString(String jsonStr) {
        try {
            if (jsonStr == null || jsonStr.isEmpty()) return;
            JsonElement json = JsonParser.parseString(jsonStr);
            if (!json.isJsonObject()) return;
            loadMarketData(json.getAsJsonObject());
            lastLoadTime = System.currentTimeMillis();
        } catch (Exception e) {
            System.err.println("[MonetaryMarketBridge] Error loading market from json string: " + e.getMessage());
        }
    }

    /**
     * Expects {"teams": {id: {"credits": n, "items": {itemId: price or {"buy": price}}}}}. Each
     * listed team's credits are overwritten, with 0 when the key is missing, and teams not listed
     * keep their values.
     */
    private static void loadMarketData(JsonObject root) {
        if (!root.has("teams")) return;
        JsonObject teamsObj = root.getAsJsonObject("teams");
        for (String teamId : teamsObj.keySet()) {
            JsonObject teamObj = teamsObj.getAsJsonObject(teamId);
            long credits = teamObj.has("credits") ? teamObj.get("credits").getAsLong() : 0L;

            TeamMarket team = TEAMS.computeIfAbsent(teamId, k -> new TeamMarket());
            team.credits = credits;

            // Without an items key the team keeps its current prices; with one, the whole set is
            // replaced, even by an empty set.
            if (teamObj.has("items")) {
                JsonObject itemsObj = teamObj.getAsJsonObject("items");
                Map<Item, MarketEntry> itemsByItem = new HashMap<>();
                List<MarketEntry> entries = new ArrayList<>();

                for (String itemIdStr : itemsObj.keySet()) {
                    long buyPrice = 0L;
                    JsonElement priceElem = itemsObj.get(itemIdStr);
                    // Example: "some:item": 5 and "some:item": {"buy": 5} both give a price of 5,
                    // while any other shape leaves 0 and is skipped below.
                    if (priceElem.isJsonPrimitive()) {
                        buyPrice = priceElem.getAsLong();
                    } else if (priceElem.isJsonObject() && priceElem.getAsJsonObject().has("buy")) {
                        buyPrice = priceElem.getAsJsonObject().get("buy").getAsLong();
                    }

                    if (buyPrice <= 0L) continue;

                    ResourceLocation id = ResourceLocation.m_135820_(itemIdStr);
                    Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                    if (item == null || item == Items.f_41852_) continue;

                    AEItemKey aeKey = AEItemKey.of(item);
                    MarketEntry entry = new MarketEntry(itemIdStr, item, aeKey, buyPrice);
                    itemsByItem.put(item, entry);
                    entries.add(entry);
                }

                // The new maps are built first and copied in afterwards, so a value that throws
                // partway through the loop leaves the team's old items in place; lock-free readers
                // may briefly see an empty table between clear and refill.
                team.itemsByItem.clear();
                team.itemsByItem.putAll(itemsByItem);

                team.itemsByKey.clear();
                for (MarketEntry e : entries) team.itemsByKey.put(e.aeKey, e);

                team.entryList.clear();
                team.entryList.addAll(entries);
            }
        }
    }

    /**
     * Returns null for a null or empty id, and otherwise creates the team first so
     * populateDefaultsFromMarketDatabase, which only fills teams already in TEAMS, can reach it.
     */
    public static TeamMarket getTeamMarket(String teamId) {
        checkReload();
        if (teamId == null || teamId.isEmpty()) return null;
        TeamMarket market = TEAMS.computeIfAbsent(teamId, k -> new TeamMarket());
        if (market.entryList.isEmpty()) {
            populateDefaultsFromMarketDatabase();
        }
        return market;
    }

    /**
     * Reads the balance without creating a team, so unknown, null or empty ids give 0.
     */
    public static long getTeamCredits(String teamId) {
        checkReload();
        if (teamId == null || teamId.isEmpty()) return 0L;
        TeamMarket market = TEAMS.get(teamId);
        return market != null ? market.credits : 0L;
    }

    /**
     * Returns false with no change when the team is unknown or its credits are below cost, and
     * equal credits are enough: with 100 credits and a cost of 100, the balance becomes 0 and the
     * call returns true. A failure to write the log is only logged, so the purchase still counts.
     */
    public static synchronized boolean deductAndQueue(String teamId, long cost, String itemId, long count) {
        checkReload();
        if (teamId == null || teamId.isEmpty()) return false;
        TeamMarket team = TEAMS.get(teamId);
        if (team == null || team.credits < cost) return false;

        team.credits -= cost;
        PENDING_TRANSACTIONS.add(new Transaction(teamId, cost, itemId, count, System.currentTimeMillis()));

        try {
            Path txFile = getTxFile();
            if (txFile.getParent() != null) Files.createDirectories(txFile.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("teamId", teamId);
            obj.addProperty("cost", cost);
            obj.addProperty("itemId", itemId);
            obj.addProperty("count", count);
            // Read separately from the queued Transaction's time, so the two values can differ
            // slightly.
            obj.addProperty("time", System.currentTimeMillis());
            // Each call appends one JSON object on its own line and creates the file if it does
            // not exist.
            Files.writeString(txFile, obj.toString() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            System.err.println("[MonetaryMarketBridge] Error writing transaction log: " + e.getMessage());
        }
        return true;
    }

    /**
     * Copies and then clears under the class lock that deductAndQueue also holds, so no
     * transaction can be added between the copy and the clear.
     */
    public static synchronized List<Transaction> pollPendingTransactions() {
        List<Transaction> txs = new ArrayList<>(PENDING_TRANSACTIONS);
        PENDING_TRANSACTIONS.clear();
        return txs;
    }

    /**
     * Not synchronized, so a true result may already be stale if another thread polls first.
     */
    public static boolean hasPendingTransactions() {
        return !PENDING_TRANSACTIONS.isEmpty();
    }
}
