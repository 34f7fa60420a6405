/*
 * Registers the market storage-cell handler with AE2, skipping repeat calls after a success; the
 * lock keeps concurrent calls from both registering.
 */
package com.elviza.compat.ae2;

import appeng.api.storage.StorageCells;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public class AE2Compat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean initialized = false;

    public static synchronized void init() {
        if (initialized) return;
        try {
            StorageCells.addCellHandler(new MonetaryMarketCellHandler());
            // Set only after addCellHandler returns, so a thrown error leaves it false and the
            // next call retries.
            initialized = true;
            LOGGER.info("[Monetary] Registered AE2 Storage Cell handler successfully!");
        } catch (Throwable e) {
            LOGGER.error("[Monetary] Could not register AE2 Cell Handler", e);
        }
    }
}
