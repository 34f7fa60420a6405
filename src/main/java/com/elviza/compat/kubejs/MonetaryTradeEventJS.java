/*
 * Immutable event that hands KubeJS scripts one market trade's player, item id, count, price and
 * buy flag, all set once in the constructor and read through getters.
 */
package com.elviza.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventJS;

import net.minecraft.server.level.ServerPlayer;

/**
 * KubeJS-facing wrapper for a market trade.
 */
public class MonetaryTradeEventJS extends EventJS {
    private final ServerPlayer player;
    private final String itemId;
    private final int count;
    /**
     * The price is stored exactly as given, and nothing here ties it to count, so the caller
     * decides whether it is per item or for the whole trade.
     */
    private final long price;
    private final boolean isBuy;

    public MonetaryTradeEventJS(ServerPlayer player, String itemId, int count, long price, boolean isBuy) {
        this.player = player;
        this.itemId = itemId;
        this.count = count;
        this.price = price;
        this.isBuy = isBuy;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getItemId() {
        return itemId;
    }

    public int getCount() {
        return count;
    }

    public long getPrice() {
        return price;
    }

    public boolean isBuy() {
        return isBuy;
    }
}
