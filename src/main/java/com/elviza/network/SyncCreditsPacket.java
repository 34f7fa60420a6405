/*
 * Carries a credit balance, a chat message and a success flag to the client. encode writes the
 * long, the component and the boolean in that order, and decode must read them back in the same
 * order. handle defers its work with enqueueWork, always pushes the balance to MonetaryHudOverlay,
 * and passes all three values on only when Minecraft.m_91087_().f_91080_ holds a DatapadScreen.
 */
package com.elviza.network;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.client.gui.MonetaryHudOverlay;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class SyncCreditsPacket {
    private final long credits;
    private final Component message;
    private final boolean success;

    public SyncCreditsPacket(long credits, Component message, boolean success) {
        this.credits = credits;
        // A null message is swapped for Component.m_237119_() so that encode never has a null
        // component to write.
        this.message = message != null ? message : Component.m_237119_();
        this.success = success;
    }

    public static void encode(SyncCreditsPacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.credits);
        buf.m_130083_(pkt.message);
        buf.writeBoolean(pkt.success);
    }

    public static SyncCreditsPacket decode(FriendlyByteBuf buf) {
        return new SyncCreditsPacket(buf.readLong(), buf.m_130238_(), buf.readBoolean());
    }

    public static void handle(SyncCreditsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            MonetaryHudOverlay.updateCredits(pkt.credits);
            if (Minecraft.m_91087_().f_91080_ instanceof DatapadScreen dp) {
                dp.onCreditsSynced(pkt.credits, pkt.message, pkt.success);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
