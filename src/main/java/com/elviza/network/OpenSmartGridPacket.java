/*
 * Carries a smart grid block's position and settings (buffer percent, transfer limit, active flag,
 * current and maximum FE) to the client, where handle opens a SmartGridScreen built from them.
 * encode and decode must keep the same field order.
 */
package com.elviza.network;

import com.elviza.client.gui.SmartGridScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenSmartGridPacket {
    private final BlockPos pos;
    private final int bufferPercent;
    private final int transferLimit;
    private final boolean active;
    private final int currentFE;
    private final int maxFE;

    public OpenSmartGridPacket(BlockPos pos, int bufferPercent, int transferLimit, boolean active, int currentFE, int maxFE) {
        this.pos = pos;
        this.bufferPercent = bufferPercent;
        this.transferLimit = transferLimit;
        this.active = active;
        this.currentFE = currentFE;
        this.maxFE = maxFE;
    }

    /**
     * This write order is the wire format: decode reads the position, two ints, a boolean and two
     * ints in exactly this sequence, so adding or reordering a field here without matching decode
     * misaligns every later read.
     */
    public static void encode(OpenSmartGridPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeInt(msg.bufferPercent);
        buf.writeInt(msg.transferLimit);
        buf.writeBoolean(msg.active);
        buf.writeInt(msg.currentFE);
        buf.writeInt(msg.maxFE);
    }

    public static OpenSmartGridPacket decode(FriendlyByteBuf buf) {
        return new OpenSmartGridPacket(buf.m_130135_(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readInt(), buf.readInt());
    }

    /**
     * The screen is opened inside enqueueWork so it is built on the main thread; the packet is
     * marked handled at once, before that queued work runs.
     */
    public static void handle(OpenSmartGridPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> Minecraft.m_91087_().m_91152_(new SmartGridScreen(msg.pos, msg.bufferPercent, msg.transferLimit, msg.active, msg.currentFE, msg.maxFE)));
        ctx.get().setPacketHandled(true);
    }
}
