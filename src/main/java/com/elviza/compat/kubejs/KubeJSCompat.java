package com.elviza.compat.kubejs;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Dispatcher entry point for optional KubeJS compatibility.
 * To prevent crashes and missing class dependency issues,
 * these handlers are invoked only if the "kubejs" mod is loaded.
 */
public class KubeJSCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static boolean isAvailable() {
        return ModList.get().isLoaded("kubejs");
    }

    /** Posts the MonetaryEvents.market event to KubeJS. */
    public static void postMarketEvent() {
        if (!isAvailable()) return;
        try {
            MonetaryKubeJSEvents.MARKET.post(new MonetaryMarketEventJS());
        } catch (Exception | LinkageError e) {
            LOGGER.error("[Monetary] Error posting KubeJS market event", e);
        }
    }

    /** Posts the MonetaryEvents.contracts event to KubeJS. */
    public static void postContractEvent() {
        if (!isAvailable()) return;
        try {
            MonetaryKubeJSEvents.CONTRACTS.post(new MonetaryContractsEventJS());
        } catch (Exception | LinkageError e) {
            LOGGER.error("[Monetary] Error posting KubeJS contracts event", e);
        }
    }

    /** Posts the MonetaryEvents.trade event to KubeJS. */
    public static void postTradeEvent(ServerPlayer player, String itemId, int count, long price, boolean isBuy) {
        if (!isAvailable()) return;
        try {
            MonetaryKubeJSEvents.TRADE.post(new MonetaryTradeEventJS(player, itemId, count, price, isBuy));
        } catch (Exception | LinkageError e) {
            LOGGER.debug("[Monetary] Error posting KubeJS trade event", e);
        }
    }
}
