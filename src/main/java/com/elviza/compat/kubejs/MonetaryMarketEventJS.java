package com.elviza.compat.kubejs;

import com.elviza.data.MarketDatabase;

import dev.latvian.mods.kubejs.event.EventJS;

/**
 * KubeJS-facing wrapper for the dynamic commodity catalog.
 * Exposes `event.add(...)` and `event.remove(...)` to script authors.
 */
public class MonetaryMarketEventJS extends EventJS {

    /**
     * Register a dynamic market entry.
     * @param itemId KubeJS item id
     * @param buyPrice buy price
     * @param sellPrice sell price
     * @param category market category string (e.g. "general")
     */
    public void add(String itemId, long buyPrice, long sellPrice, String category) {
        MarketDatabase.registerDynamic(itemId, itemId, buyPrice, sellPrice, category != null ? category : "general");
    }

    /**
     * Register a dynamic market entry with custom display name.
     * @param itemId KubeJS item id
     * @param displayName custom display name
     * @param buyPrice buy price
     * @param sellPrice sell price
     * @param category market category string
     */
    public void add(String itemId, String displayName, long buyPrice, long sellPrice, String category) {
        MarketDatabase.registerDynamic(itemId, displayName, buyPrice, sellPrice, category != null ? category : "general");
    }

    /**
     * Removes an entry from the market catalog.
     * @param itemId KubeJS item id
     */
    public void remove(String itemId) {
        MarketDatabase.removeDynamic(itemId);
    }
}
