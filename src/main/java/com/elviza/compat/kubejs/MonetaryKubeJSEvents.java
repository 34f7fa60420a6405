package com.elviza.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;

/**
 * Declares the KubeJS server events of the MonetaryEvents group.
 */
public interface MonetaryKubeJSEvents {
    public static final EventGroup GROUP = EventGroup.of("MonetaryEvents");

    /** Dynamic market catalog registration event (`MonetaryEvents.market`). */
    public static final EventHandler MARKET = GROUP.server("market", () -> MonetaryMarketEventJS.class);

    /** Dynamic contract declarations (`MonetaryEvents.contracts`). */
    public static final EventHandler CONTRACTS = GROUP.server("contracts", () -> MonetaryContractsEventJS.class);

    /** Market trade event (`MonetaryEvents.trade`). */
    public static final EventHandler TRADE = GROUP.server("trade", () -> MonetaryTradeEventJS.class);
}
