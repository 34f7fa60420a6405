/*
 * Answers a client's catalog request by sending the full catalog back to that player, unless the
 * same player asked within MIN_INTERVAL_TICKS. The last request time per player UUID is kept in a
 * shared concurrent map, and forget removes an entry.
 */
package com.elviza.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request for the catalog; the server answers with a
 * {@link SyncCatalogPacket}. Requests are rate-limited per player.
 */
public class RequestCatalogPacket {
    private static final long MIN_INTERVAL_TICKS = 100; // 5 seconds
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    /**
     * The packet has no fields: its arrival is the request, so nothing is written or read.
     */
    public static void encode(RequestCatalogPacket msg, FriendlyByteBuf buf) {}

    public static RequestCatalogPacket decode(FriendlyByteBuf buf) {
        return new RequestCatalogPacket();
    }

    public static void handle(RequestCatalogPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to throttle or answer.
            if (player == null) return;
            long now = player.m_9236_().m_46467_();
            Long last = LAST_REQUEST.get(player.m_20148_());
            // Drops the request only when the gap is between 0 and 99. For example, last 1000 and
            // now 1050 gives 50 and is dropped, while now 1100 gives 100 and is served. A negative
            // gap is served and resets the stored time.
            if (last != null && now - last >= 0 && now - last < MIN_INTERVAL_TICKS) {
                return; // Throttled
            }
            // The time is stored only when a reply is actually sent, so dropped requests do not
            // extend the wait.
            LAST_REQUEST.put(player.m_20148_(), now);
            PacketHandler.sendToPlayer(SyncCatalogPacket.full(), player);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Clean up the per-player throttle map. */
    public static void forget(UUID playerId) {
        LAST_REQUEST.remove(playerId);
    }
}
