/*
 * Sets up one SimpleChannel for the mod, gives each packet type a numeric ID in registration
 * order, and offers three send helpers. A packet's ID is its position in the sequence of register
 * calls, so both sides must register the same classes in the same order. Inserting or reordering a
 * registration shifts every later ID. Client and server accept each other only when their protocol
 * strings match exactly.
 */
package com.elviza.network;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

/**
 * Central network handler for Monetary.
 *
 * Uses SimpleChannel to send/receive packets between server and client.
 * All packets are registered here with unique IDs.
 */
public class PacketHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both acceptance checks compare against this exact string, so a peer with any other value is
     * refused. A changed packet list or wire format needs a new value here so that mismatched
     * peers are turned away rather than misreading packets.
     */
    private static final String PROTOCOL_VERSION = "3";

    /**
     * The supplier gives the version this side announces; the two equals predicates are the
     * client-side and server-side acceptance tests, and each needs an exact match.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("monetary", "network"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Running ID counter, bumped once per registration and never reset; after register it equals
     * the number of packet types registered.
     */
    private static int packetId = 0;

    /**
     * Each call takes packetId++, so OpenDatapadPacket gets 0 and the last one,
     * RequestCatalogPacket, gets 10. The direction marks which way the packet travels, and
     * consumerMainThread has Forge call handle on the main thread.
     */
    public static void register() {
        INSTANCE.messageBuilder(OpenDatapadPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenDatapadPacket::encode)
                .decoder(OpenDatapadPacket::decode)
                .consumerMainThread(OpenDatapadPacket::handle)
                .add();

        INSTANCE.messageBuilder(MarketTradePacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketTradePacket::encode)
                .decoder(MarketTradePacket::decode)
                .consumerMainThread(MarketTradePacket::handle)
                .add();

        INSTANCE.messageBuilder(SyncCreditsPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncCreditsPacket::encode)
                .decoder(SyncCreditsPacket::decode)
                .consumerMainThread(SyncCreditsPacket::handle)
                .add();

        INSTANCE.messageBuilder(DatapadActionPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DatapadActionPacket::encode)
                .decoder(DatapadActionPacket::decode)
                .consumerMainThread(DatapadActionPacket::handle)
                .add();

        INSTANCE.messageBuilder(SyncHudPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncHudPacket::encode)
                .decoder(SyncHudPacket::decode)
                .consumerMainThread(SyncHudPacket::handle)
                .add();

        INSTANCE.messageBuilder(ToggleHudPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ToggleHudPacket::encode)
                .decoder(ToggleHudPacket::decode)
                .consumerMainThread(ToggleHudPacket::handle)
                .add();

        // The smart grid pair follows the six datapad, market, credit and HUD packets, taking ID 6
        // (open screen, to client) and ID 7 (config, to server).
        INSTANCE.messageBuilder(OpenSmartGridPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenSmartGridPacket::encode)
                .decoder(OpenSmartGridPacket::decode)
                .consumerMainThread(OpenSmartGridPacket::handle)
                .add();

        INSTANCE.messageBuilder(SmartGridConfigPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SmartGridConfigPacket::encode)
                .decoder(SmartGridConfigPacket::decode)
                .consumerMainThread(SmartGridConfigPacket::handle)
                .add();
        INSTANCE.messageBuilder(SyncMarketTrendsPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncMarketTrendsPacket::encode)
                .decoder(SyncMarketTrendsPacket::decode)
                .consumerMainThread(SyncMarketTrendsPacket::handle)
                .add();
        // Catalog pair: RequestCatalogPacket (ID 10) goes to the server, which answers with this
        // SyncCatalogPacket (ID 9).
        INSTANCE.messageBuilder(SyncCatalogPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncCatalogPacket::encode)
                .decoder(SyncCatalogPacket::decode)
                .consumerMainThread(SyncCatalogPacket::handle)
                .add();
        INSTANCE.messageBuilder(RequestCatalogPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestCatalogPacket::encode)
                .decoder(RequestCatalogPacket::decode)
                .consumerMainThread(RequestCatalogPacket::handle)
                .add();

        // packetId started at 0 and rose once per registration, so this logs 11.
        LOGGER.info("[Monetary] Network channel registered with {} packets.", packetId);
    }

    /**
     * The PLAYER target takes a supplier of the recipient, so only that player's connection gets
     * the packet; it should be one of the PLAY_TO_CLIENT types above.
     */
    public static void sendToPlayer(Object packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Goes to every connected player, with no per-player filtering.
     */
    public static void sendToAll(Object packet) {
        INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }

    /**
     * Client-side entry point for the PLAY_TO_SERVER types.
     */
    public static void sendToServer(Object packet) {
        INSTANCE.sendToServer(packet);
    }
}
