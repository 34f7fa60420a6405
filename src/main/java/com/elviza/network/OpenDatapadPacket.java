/*
 * Carries a snapshot of a player's datapad state to the client: balances, tech and contract lists,
 * division tiers, statistics and transaction records. On the client, the handler refreshes an open
 * DatapadScreen with the snapshot or opens a new one, depending on forceOpen.
 */
package com.elviza.network;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.data.TransactionRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent with all datapad data in one packet.
 * When forceOpen=true, the client opens the DatapadScreen.
 * When forceOpen=false, the client only refreshes a currently-open screen.
 */
public class OpenDatapadPacket {
    public final long credits;
    public final long rp;
    public final long reputation;
    public final boolean holdingFounded;
    public final List<String> unlockedTechs;
    public final Map<String, Integer> divisionTiers;
    public final List<String> completedContracts;
    public final long statEnergy;
    public final long statMarket;
    public final long statContracts;
    public final List<TransactionRecord> transactions;
    /**
     * Decides whether a new screen opens when no DatapadScreen is showing; an open screen is
     * refreshed either way.
     */
    public final boolean forceOpen;

    public OpenDatapadPacket(long credits, long rp, long reputation, boolean holdingFounded,
                             List<String> techs, Map<String, Integer> tiers, List<String> contracts,
                             long statEnergy, long statMarket, long statContracts,
                             List<TransactionRecord> transactions, boolean forceOpen) {
        this.credits = credits; this.rp = rp; this.reputation = reputation;
        this.holdingFounded = holdingFounded;
        // Null collections become empty ones, so encode can write each of them without a null
        // check.
        this.unlockedTechs = techs != null ? techs : Collections.emptyList();
        this.divisionTiers = tiers != null ? tiers : Collections.emptyMap();
        this.completedContracts = contracts != null ? contracts : Collections.emptyList();
        this.statEnergy = statEnergy; this.statMarket = statMarket; this.statContracts = statContracts;
        this.transactions = transactions != null ? transactions : Collections.emptyList();
        this.forceOpen = forceOpen;
    }

    /**
     * This shorter form sends no transaction records and always asks the client to open the
     * screen.
     */
    public OpenDatapadPacket(long c, long r, long rep, boolean h,
                             List<String> techs, Map<String, Integer> tiers, List<String> contracts,
                             long se, long sm, long sc) {
        this(c, r, rep, h, techs, tiers, contracts, se, sm, sc,
             Collections.emptyList(), true);
    }

    public static void encode(OpenDatapadPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.credits);
        buf.writeLong(msg.rp);
        buf.writeLong(msg.reputation);
        buf.writeBoolean(msg.holdingFounded);
        buf.m_236828_(msg.unlockedTechs, FriendlyByteBuf::m_130070_);
        buf.m_236831_(msg.divisionTiers, FriendlyByteBuf::m_130070_, FriendlyByteBuf::writeInt);
        buf.m_236828_(msg.completedContracts, FriendlyByteBuf::m_130070_);
        buf.writeLong(msg.statEnergy);
        buf.writeLong(msg.statMarket);
        buf.writeLong(msg.statContracts);
        // forceOpen is written before the transaction block, so decode can read it even when no
        // transaction data follows.
        buf.writeBoolean(msg.forceOpen);
        // The record count goes first so decode knows how many TransactionRecord entries to read;
        // each record writes its own fields.
        buf.writeInt(msg.transactions.size());
        for (TransactionRecord t : msg.transactions) {
            t.encode(buf);
        }
    }

    /**
     * Fields are read in exactly the order encode wrote them.
     */
    public static OpenDatapadPacket decode(FriendlyByteBuf buf) {
        long c = buf.readLong();
        long r = buf.readLong();
        long rep = buf.readLong();
        boolean h = buf.readBoolean();
        List<String> techs = buf.m_236845_(FriendlyByteBuf::m_130277_);
        Map<String, Integer> tiers = buf.m_236847_(FriendlyByteBuf::m_130277_, FriendlyByteBuf::readInt);
        List<String> contracts = buf.m_236845_(FriendlyByteBuf::m_130277_);
        long se = buf.readLong();
        long sm = buf.readLong();
        long sc = buf.readLong();
        boolean forceOpen = buf.readBoolean();
        List<TransactionRecord> tx = new ArrayList<>();
        // The transaction block is read only if bytes remain, so a buffer that ends after
        // forceOpen decodes to an empty transaction list.
        if (buf.readableBytes() > 0) {
            int txCount = buf.readInt();
            for (int i = 0; i < txCount; i++) tx.add(TransactionRecord.decode(buf));
        }
        return new OpenDatapadPacket(c, r, rep, h, techs, tiers, contracts, se, sm, sc, tx, forceOpen);
    }

    public static void handle(OpenDatapadPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // If a DatapadScreen is already showing, its data is replaced in place, whatever
            // forceOpen says.
            if (Minecraft.m_91087_().f_91080_ instanceof DatapadScreen screen) {
                screen.updateFullData(msg.credits, msg.rp, msg.reputation, msg.holdingFounded,
                                      msg.unlockedTechs, msg.divisionTiers, msg.completedContracts,
                                      msg.statEnergy, msg.statMarket, msg.statContracts, msg.transactions);
            } else if (msg.forceOpen) {
                // Otherwise a new screen opens only when forceOpen is true; a refresh-only packet
                // with no open screen is dropped.
                DatapadScreen.openFull(msg.credits, msg.rp, msg.reputation, msg.holdingFounded,
                                       msg.unlockedTechs, msg.divisionTiers, msg.completedContracts,
                                       msg.statEnergy, msg.statMarket, msg.statContracts, msg.transactions);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
