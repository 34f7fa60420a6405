package com.elviza;

import com.elviza.compat.ftbteams.FTBTeamsCompat;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.market.MarketFluctuationManager;
import com.elviza.network.OpenDatapadPacket;
import com.elviza.network.PacketHandler;
import com.elviza.network.SyncMarketTrendsPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Public API for addon mods (and other Monetary features) to
 * interact with a player's credits, prices and the Datapad.
 * <p>Credit methods only act on server-side players.
 */
public class MonetaryAPI {

    /** Get the wallet account id for a player (their UUID when not a server player). */
    public static UUID getAccountId(Player player) {
        // Server players take their id from FTBTeamsCompat, the same call every credit method
        // below uses, so this id always matches the account they read and write.
        if (player instanceof ServerPlayer sp) {
            return FTBTeamsCompat.getAccountId(sp);
        }
        return player.m_20148_();
    }

    /** Get a player's current credits balance (server-safe). */
    public static long getCredits(Player player) {
        if (player instanceof ServerPlayer sp) {
            var data = MonetarySavedData.get((ServerLevel) sp.m_9236_());
            return data.getCredits(FTBTeamsCompat.getAccountId(sp));
        }
        // Non-server players always read 0, whatever the server holds.
        return 0;
    }

    /** Add credits to a player (server-safe). */
    public static void addCredits(Player player, long amount) {
        if (player instanceof ServerPlayer sp) {
            var data = MonetarySavedData.get((ServerLevel) sp.m_9236_());
            data.addCredits(FTBTeamsCompat.getAccountId(sp), amount);
        }
    }

    /** Remove credits, returns false if they could not be removed (server-safe). */
    public static boolean removeCredits(Player player, long amount) {
        if (player instanceof ServerPlayer sp) {
            var data = MonetarySavedData.get((ServerLevel) sp.m_9236_());
            return data.removeCredits(FTBTeamsCompat.getAccountId(sp), amount);
        }
        // Also false for any non-server player, so false alone does not tell the caller why the
        // removal failed.
        return false;
    }

    /** Get the buy price for an item id, e.g. "minecraft:diamond". */
    public static long getBuyPrice(String itemId) {
        var entry = MarketDatabase.get(itemId);
        // An unknown item id prices at 0, which looks the same as an item listed at 0.
        return entry != null ? entry.buyPrice : 0;
    }

    /** Get the sell price for an item id, e.g. "minecraft:diamond". */
    public static long getSellPrice(String itemId) {
        var entry = MarketDatabase.get(itemId);
        return entry != null ? entry.sellPrice : 0;
    }

    /** Open the Datapad for a player (server->client). */
    public static void openDatapad(ServerPlayer player) {
        var data = MonetarySavedData.get((ServerLevel) player.m_9236_());
        UUID id = FTBTeamsCompat.getAccountId(player);
        long c = data.getCredits(id);
        long r = data.getRP(id);
        long rep = data.getReputation(id);
        boolean founded = data.isHoldingFounded(id);
        // The tech, tier and contract collections are copied into new collections, so the packet
        // does not hold the saved data's own instances.
        var tech = new ArrayList<>(data.getUnlockedTech(id));
        var tiers = new HashMap<>(data.getDivisionTiers(id));
        var done = new ArrayList<>(data.getCompletedContracts(id));
        long energyPool = data.getLiveEnergy(id);
        long marketPool = data.getLiveMarket(id);
        long contractPool = data.getLiveContracts(id);
        var recent = data.getTransactions(id);
        PacketHandler.sendToPlayer(new OpenDatapadPacket(c, r, rep, founded, tech, tiers, done, energyPool, marketPool, contractPool, recent, true), player);
        // Trends go to this player only; setTrend broadcasts the same packet to everyone.
        PacketHandler.sendToPlayer(new SyncMarketTrendsPacket(
            MarketFluctuationManager.getCurrentNews(),
            MarketFluctuationManager.getEventSecondsRemaining(),
            MarketDatabase.currentTrends()), player);
    }

    /** Get the trend for an item id. */
    public static int getTrend(String itemId) {
        return MarketFluctuationManager.getTrend(itemId);
    }

    /** Set the trend for an item id and sync the trends to all players. */
    public static void setTrend(String itemId, int trend) {
        MarketFluctuationManager.setTrend(itemId, trend);
        // Rebuilds the whole trend snapshot and sends it to all players, not only the changed
        // item.
        PacketHandler.sendToAll(new SyncMarketTrendsPacket(
            MarketFluctuationManager.getCurrentNews(),
            MarketFluctuationManager.getEventSecondsRemaining(),
            MarketDatabase.currentTrends()));
    }

    /** Trigger a market shift. */
    public static void triggerMarketShift(MinecraftServer server) {
        MarketFluctuationManager.triggerShift(server, null);
    }

    /** Get the current market headline string. */
    public static String getMarketNews() {
        return MarketFluctuationManager.getCurrentNews();
    }
}
