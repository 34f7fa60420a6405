/*
 * Holds one ledger entry (timestamp, description, amount and numeric type code) and converts it to
 * and from NBT for saving and to and from a network buffer. Both formats carry the same four
 * fields, and each reader must take them in the order its writer put them.
 */
package com.elviza.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class TransactionRecord {
    public final long timestamp;
    public final String description;
    public final long amount;
    // Type: 0 = export, 1 = smart_grid, 2 = market_buy, 3 = market_sell, 4 = contract, 5 = research, 6 = outro
    public final int type;

    public TransactionRecord(long timestamp, String description, long amount, int type) {
        this.timestamp = timestamp;
        // A null description becomes an empty string, so save and encode never write null.
        this.description = description != null ? description : "";
        this.amount = amount;
        this.type = type;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("time", timestamp);
        tag.m_128359_("desc", description);
        tag.m_128356_("amt", amount);
        tag.m_128405_("type", type);
        return tag;
    }

    public static TransactionRecord load(CompoundTag tag) {
        long time = tag.m_128454_("time");
        String desc = tag.m_128461_("desc");
        long amt = tag.m_128454_("amt");
        int type = tag.m_128451_("type");
        return new TransactionRecord(time, desc, amt, type);
    }

    /** Network serialization. */
    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(timestamp);
        buf.m_130070_(description);
        buf.writeLong(amount);
        buf.writeInt(type);
    }

    public static TransactionRecord decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads follow encode's order:
        // long, string, long, int.
        return new TransactionRecord(buf.readLong(), buf.m_130277_(), buf.readLong(), buf.readInt());
    }

    // Constantes de tipo
    public static final int TYPE_EXPORT = 0;
    public static final int TYPE_SMART_GRID = 1;
    public static final int TYPE_MARKET_BUY = 2;
    public static final int TYPE_MARKET_SELL = 3;
    public static final int TYPE_CONTRACT = 4;
    public static final int TYPE_RESEARCH = 5;
    /**
     * These codes match the ones listed beside the type field.
     */
    public static final int TYPE_OTHER = 6;
}
