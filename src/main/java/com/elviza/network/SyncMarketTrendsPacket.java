/*
 * Sends a news headline, a countdown in seconds and a map of item id to integer trend to the
 * client. encode writes the string, the int, the entry count and then one string/int pair per
 * entry. decode reads the count and rebuilds a HashMap, so the order of entries on the wire does
 * not matter. handle always refreshes DatapadScreen's static trend state. Only when
 * ServerLifecycleHooks.getCurrentServer() is null does it also push the trends into MarketDatabase
 * entries.
 */
package com.elviza.network;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.data.MarketDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SyncMarketTrendsPacket {
    private final String activeNews;
    private final int remainingSeconds;
    private final Map<String, Integer> trends;

    public SyncMarketTrendsPacket(String activeNews, int remainingSeconds, Map<String, Integer> trends) {
        // A null headline becomes an empty string and a null map becomes an empty HashMap, so
        // encode never dereferences null.
        this.activeNews = activeNews != null ? activeNews : "";
        this.remainingSeconds = remainingSeconds;
        this.trends = trends != null ? trends : new HashMap<>();
    }

    public static void encode(SyncMarketTrendsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.activeNews);
        buf.writeInt(pkt.remainingSeconds);
        buf.writeInt(pkt.trends.size());
        for (Map.Entry<String, Integer> entry : pkt.trends.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.writeInt(entry.getValue());
        }
    }

    public static SyncMarketTrendsPacket decode(FriendlyByteBuf buf) {
        String activeNews = buf.m_130277_();
        int remainingSeconds = buf.readInt();
        int size = buf.readInt();
        Map<String, Integer> trends = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = buf.m_130277_();
            int val = buf.readInt();
            trends.put(key, val);
        }
        return new SyncMarketTrendsPacket(activeNews, remainingSeconds, trends);
    }

    public static void handle(SyncMarketTrendsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Always update trend headline and timers for the GUI
            DatapadScreen.updateMarketTrends(pkt.activeNews, pkt.remainingSeconds, pkt.trends);

            // With no server in this JVM, apply the trend values to the local database;
            // items missing from the packet fall back to a trend of 0.
            if (ServerLifecycleHooks.getCurrentServer() != null) {
                // This return leaves only the queued lambda, so setPacketHandled below still runs
                // either way.
                return;
            }

            List<MarketDatabase.Entry> entries = MarketDatabase.getAll();
            for (MarketDatabase.Entry entry : entries) {
                int trend = pkt.trends.getOrDefault(entry.itemId, 0);
                // applyTrend is skipped when the value is unchanged. An entry at trend 3 with 3 in
                // the packet is left alone, while an entry at 3 whose id is absent from the packet
                // is set to 0.
                if (entry.currentTrend != trend) {
                    entry.applyTrend(trend);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
