/*
 * Sends credits, RP, reputation, their two deltas and three live-rate values to the client as a
 * flat sequence of longs. encode always writes eight longs. decode reads five longs
 * unconditionally and reads each of the last three only if eight bytes remain, so payloads from
 * both constructor shapes decode. handle defers its work with enqueueWork. It sends balances and
 * deltas to MonetaryHudOverlay, and it sends balances plus live rates to an open DatapadScreen.
 */
package com.elviza.network;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.client.gui.MonetaryHudOverlay;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Credits / RP / reputation plus the live rates for the open datapad's LIVE RATES
 * pane. The trailing longs are OPTIONAL: a peer writing the old five-long shape
 * simply reads zeros.
 */
public class SyncHudPacket {
    private final long credits;
    private final long rp;
    private final long reputation;
    private final long deltaCredits;
    private final long deltaRp;
    private final long liveEnergy;
    private final long liveMarket;
    private final long liveContracts;

    /**
     * In this five-value form the three live rates are fixed at 0, which are the same values
     * decode yields for a five-long payload.
     */
    public SyncHudPacket(long credits, long rp, long reputation, long deltaCredits, long deltaRp) {
        this(credits, rp, reputation, deltaCredits, deltaRp, 0, 0, 0);
    }

    public SyncHudPacket(long credits, long rp, long reputation, long deltaCredits, long deltaRp,
                         long liveEnergy, long liveMarket, long liveContracts) {
        this.credits = credits;
        this.rp = rp;
        this.reputation = reputation;
        this.deltaCredits = deltaCredits;
        this.deltaRp = deltaRp;
        this.liveEnergy = liveEnergy;
        this.liveMarket = liveMarket;
        this.liveContracts = liveContracts;
    }

    public static void encode(SyncHudPacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.credits);
        buf.writeLong(pkt.rp);
        buf.writeLong(pkt.reputation);
        buf.writeLong(pkt.deltaCredits);
        buf.writeLong(pkt.deltaRp);
        buf.writeLong(pkt.liveEnergy);
        buf.writeLong(pkt.liveMarket);
        buf.writeLong(pkt.liveContracts);
    }

    public static SyncHudPacket decode(FriendlyByteBuf buf) {
        long credits = buf.readLong();
        long rp = buf.readLong();
        long reputation = buf.readLong();
        long dc = buf.readLong();
        long dr = buf.readLong();
        // Each optional long is read only while at least 8 bytes are left. For example, a 56-byte
        // payload holds seven longs: after the first five, 16 bytes remain, so le and lm are read
        // and lc falls back to 0.
        long le = buf.readableBytes() >= 8 ? buf.readLong() : 0;
        long lm = buf.readableBytes() >= 8 ? buf.readLong() : 0;
        long lc = buf.readableBytes() >= 8 ? buf.readLong() : 0;
        return new SyncHudPacket(credits, rp, reputation, dc, dr, le, lm, lc);
    }

    public static void handle(SyncHudPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The overlay gets the deltas but no live rates, while the screen below gets the live
            // rates but no deltas.
            MonetaryHudOverlay.update(pkt.credits, pkt.rp, pkt.reputation, pkt.deltaCredits, pkt.deltaRp);
            // Feed the open terminal's live-rates pane.
            if (Minecraft.m_91087_().f_91080_
                    instanceof DatapadScreen dp) {
                dp.updateLiveRates(pkt.credits, pkt.rp, pkt.reputation, pkt.liveEnergy, pkt.liveMarket, pkt.liveContracts);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
