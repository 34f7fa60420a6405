/*
 * Drives timed market events. serverTick counts ticks and fires a shift once the configured
 * interval is reached, and a caller can also force a shift with a chosen event. Each shift decays
 * sales supply and picks an event. It then rolls a trend for every market entry, applies it to the
 * entry and stores it in the shared TRENDS map. Next it saves trends and news to the world data
 * when a level is available, and announces the event to players and clients. All state is static,
 * so resetServerState and loadSavedData prepare it for each server session.
 */
package com.elviza.market;

import com.mojang.logging.LogUtils;
import com.elviza.compat.kubejs.KubeJSCompat;
import com.elviza.config.MonetaryConfig;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.network.PacketHandler;
import com.elviza.network.SyncMarketTrendsPacket;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class MarketFluctuationManager {
    public static final int SHIFT_INTERVAL_TICKS = 12000;

    private static final String DEFAULT_NEWS =
            "Market Stable: Normal commodity trading across all sectors.";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counts ticks since the last automatic shift. It goes back to zero on each such shift, so the
     * once-per-second countdown restarts with it.
     */
    private static int tickCounter = 0;
    private static String currentNews = DEFAULT_NEWS;
    /**
     * Remaining event time in seconds. Every shift sets it to 600, and serverTick counts it down,
     * stopping at zero.
     */
    private static int eventSecondsRemaining = 600;

    /**
     * Latest trend per item id. getTrends exposes a read-only live view of this map, not a copy.
     */
    private static final Map<String, Integer> TRENDS = new ConcurrentHashMap<>();
    private static final Random RNG = new Random();

    /**
     * categoryTarget is matched against entry categories ignoring case, except the literal all,
     * which hits every entry. minShift to maxShift is an inclusive percent range.
     */
    public static class MarketEvent {
        public final String name;
        public final String categoryTarget;
        public final int minShift;
        public final int maxShift;
        public final String translationKey;

        public MarketEvent(String name, String categoryTarget, int minShift, int maxShift, String translationKey) {
            this.name = name;
            this.categoryTarget = categoryTarget;
            this.minShift = minShift;
            this.maxShift = maxShift;
            this.translationKey = translationKey;
        }
    }

    /**
     * Pool for automatic events; triggerShift picks one by uniform random index, so each has an
     * equal chance.
     */
    private static final List<MarketEvent> EVENTS = List.of(
            new MarketEvent("Mining Boom", "raw", 35, 65, "news.monetary.mining_boom"),
            new MarketEvent("Tech & Automation Surge", "technology", 40, 75, "news.monetary.tech_surge"),
            new MarketEvent("Energy Crisis", "energy", 45, 80, "news.monetary.energy_crisis"),
            new MarketEvent("Component Shortage", "components", 30, 60, "news.monetary.component_shortage"),
            new MarketEvent("Market Correction", "all", -35, -20, "news.monetary.market_correction"),
            new MarketEvent("Fluid Logistics Demand", "fluids", 35, 70, "news.monetary.fluid_demand")
    );

    public static void serverTick(MinecraftServer server) {
        if (server == null) return;

        tickCounter++;

        // Decrement active event duration every second
        if (tickCounter % 20 == 0 && eventSecondsRemaining > 0) {
            eventSecondsRemaining--;
        }

        // Compared with >= so that a lowered configured interval fires on the next tick instead of
        // being skipped.
        if (tickCounter >= MonetaryConfig.getMarketShiftIntervalTicks()) {
            tickCounter = 0;
            triggerShift(server, null); // Auto-trigger
        }
    }

    /**
     * A null targetEvent picks a random event from EVENTS; otherwise the given event is used even
     * if it is not in the pool.
     */
    public static void triggerShift(MinecraftServer server, MarketEvent targetEvent) {
        // Natural shock dissipation of sales supply
        MarketDatabase.decaySalesSupply();

        MarketEvent event = targetEvent;
        if (event == null) {
            event = EVENTS.get(RNG.nextInt(EVENTS.size()));
        }

        // Inclusive roll: Mining Boom gives 35 + nextInt(31), so 35..65, and Market Correction
        // gives -35 + nextInt(16), so -35..-20. The max(1, ...) keeps the nextInt bound positive
        // if maxShift is below minShift.
        int baseShift = event.minShift + RNG.nextInt(Math.max(1, event.maxShift - event.minShift + 1));

        eventSecondsRemaining = 600; // Reset countdown HUD to 10 mins (600s)
        // Negative shifts already carry their minus sign, so only non-negative ones get a plus,
        // e.g. "Mining Boom: +42% (raw)".
        String sign = baseShift >= 0 ? "+" : "";
        currentNews = event.name + ": " + sign + baseShift + "% (" +
                (event.categoryTarget.equals("all") ? "All Sectors" : event.categoryTarget) + ")";

        for (MarketDatabase.Entry e : MarketDatabase.getAll()) {
            int trendVal;
            // The all check is exact, but entry categories ignore case, so an entry in category
            // Raw still matches raw.
            if (event.categoryTarget.equals("all") || e.category.equalsIgnoreCase(event.categoryTarget)) {
                int spread = 5;
                // Targeted entries scatter within baseShift ± 5, e.g. base 42 yields 37..47.
                trendVal = baseShift + (RNG.nextInt(spread * 2 + 1) - spread);
            } else {
                trendVal = RNG.nextInt(17) - 8; // minor unrelated shifts
            }

            // Every entry gets a fresh value, with unrelated ones in -8..+8, and TRENDS overwrites
            // any earlier trend for that id.
            e.applyTrend(trendVal);
            TRENDS.put(e.itemId, trendVal);
        }

        ServerLevel overworld = server.m_129783_();
        if (overworld != null) {
            MonetarySavedData data = MonetarySavedData.get(overworld);
            // The countdown saved here is the freshly reset 600, not the value from before the
            // shift.
            data.setMarketTrends(TRENDS, currentNews, eventSecondsRemaining);
        }

        String valStr = String.valueOf(Math.abs(baseShift));
        // Only the magnitude is passed; each event's translation text supplies the direction.
        MutableComponent announcement = Component.m_237110_(event.translationKey, valStr);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_213846_(announcement);
        }

        // Clients receive MarketDatabase.currentTrends() together with the news and countdown, not
        // the TRENDS map itself.
        PacketHandler.sendToAll(new SyncMarketTrendsPacket(currentNews, eventSecondsRemaining, MarketDatabase.currentTrends()));
        KubeJSCompat.postMarketEvent();
        LOGGER.info("[Monetary] Dynamic Market Shift triggered: {}", currentNews);
    }

    /**
     * loadSavedData merges into TRENDS instead of replacing it, so clearing here first keeps ids
     * from a previous session out.
     */
    public static void resetServerState() {
        TRENDS.clear();
        tickCounter = 0;
        currentNews = DEFAULT_NEWS;
        eventSecondsRemaining = 600;
    }

    /**
     * Unknown item ids are ignored, so this path adds only ids that exist in MarketDatabase.
     */
    public static void setTrend(String itemId, int trend) {
        MarketDatabase.Entry e = MarketDatabase.get(itemId);
        if (e != null) {
            e.applyTrend(trend);
            TRENDS.put(itemId, trend);
        }
    }

    /**
     * Items that were never shifted report 0.
     */
    public static int getTrend(String itemId) {
        return TRENDS.getOrDefault(itemId, 0);
    }

    public static Map<String, Integer> getTrends() {
        return Collections.unmodifiableMap(TRENDS);
    }

    public static String getCurrentNews() {
        return currentNews;
    }

    public static int getEventSecondsRemaining() {
        return eventSecondsRemaining;
    }

    /**
     * Saved trends are merged in and reapplied to their live entries; ids without an entry stay in
     * TRENDS but change nothing. Null or empty news and non-positive seconds keep the current
     * values.
     */
    public static void loadSavedData(Map<String, Integer> savedTrends, String savedNews, int savedSeconds) {
        if (savedTrends != null) {
            TRENDS.putAll(savedTrends);
            for (Map.Entry<String, Integer> entry : savedTrends.entrySet()) {
                MarketDatabase.Entry e = MarketDatabase.get(entry.getKey());
                if (e != null) {
                    e.applyTrend(entry.getValue());
                }
            }
        }
        if (savedNews != null && !savedNews.isEmpty()) {
            currentNews = savedNews;
        }
        if (savedSeconds > 0) {
            eventSecondsRemaining = savedSeconds;
        }
    }
}
