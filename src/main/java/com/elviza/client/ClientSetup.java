package com.elviza.client;

import com.mojang.logging.LogUtils;
import com.elviza.client.gui.MonetaryHudOverlay;

import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

import org.slf4j.Logger;

/**
 * Client-only setup. Wires the HUD overlay and handles the one-time
 * hint toast shown on a player's first join.
 */
public class ClientSetup {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void init(IEventBus modBus) {
        MonetaryHudOverlay.register(modBus);
        MinecraftForge.EVENT_BUS.addListener(
                MonetaryHudOverlay::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(
                ClientSetup::onLoggingIn);
        LOGGER.debug("Client setup complete, HUD overlay registered");
    }

    /**
     * Shows the hint toast once, marked by a flag file. It must never throw: it runs
     * as the player joins a world, so any failure here degrades to silence.
     */
    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // The flag lives in a config folder under the client's directory; deleting the file
            // shows the hint again on the next join.
            File seenFlag = new File(mc.f_91069_, "config/monetary_client_seen.flag");
            if (seenFlag.exists()) return;
            SystemToast.m_94855_(
                    mc.m_91300_(),
                    SystemToast.SystemToastIds.TUTORIAL_HINT,
                    Component.m_237115_("gui.monetary.toast.title"),
                    Component.m_237115_("gui.monetary.toast.body"));
            // The flag is written only after the toast is queued, so a failing toast is retried on
            // the next join. mkdirs covers a missing config folder, and if createNewFile fails,
            // the hint simply shows again next time.
            seenFlag.getParentFile().mkdirs();
            //noinspection ResultOfMethodCallIgnored
            seenFlag.createNewFile();
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("First-join hint skipped", e);
        }
    }
}
