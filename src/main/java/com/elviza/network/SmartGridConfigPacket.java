/*
 * Takes one player's settings for a smart-grid node from the client and applies them on the
 * server. encode and decode move the position, two ints and two flags in a fixed order. handle
 * runs on the server's work queue. It checks the sender's range, that a node exists at the
 * position, and the owner's permission. It then either unbinds the node or writes the clamped
 * settings into the level's MonetarySavedData.
 */
package com.elviza.network;

import com.elviza.data.GlobalNodePos;
import com.elviza.data.MonetarySavedData;
import com.elviza.util.SecurityUtil;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SmartGridConfigPacket {
    private final BlockPos pos;
    private final int safetyBuffer;
    private final int transferLimit;
    private final boolean active;
    private final boolean unbind;

    public SmartGridConfigPacket(BlockPos pos, int safetyBuffer, int transferLimit, boolean active, boolean unbind) {
        this.pos = pos;
        this.safetyBuffer = safetyBuffer;
        this.transferLimit = transferLimit;
        this.active = active;
        this.unbind = unbind;
    }

    public static void encode(SmartGridConfigPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        buf.writeInt(pkt.safetyBuffer);
        buf.writeInt(pkt.transferLimit);
        buf.writeBoolean(pkt.active);
        buf.writeBoolean(pkt.unbind);
    }

    public static SmartGridConfigPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in the order
        // encode wrote them: position, buffer, limit, active, unbind.
        return new SmartGridConfigPacket(buf.m_130135_(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(SmartGridConfigPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // All checks and changes run inside the queued task, while setPacketHandled below is
        // called straight away.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ServerLevel level = (ServerLevel) player.m_9236_();

            // Verify player interaction
            double distSqr = player.m_20275_(pkt.pos.m_123341_() + 0.5, pkt.pos.m_123342_() + 0.5, pkt.pos.m_123343_() + 0.5);
            // The value is compared with the squared distance to the block's centre (each
            // coordinate plus 0.5), so anything beyond 8 blocks is dropped without a message.
            if (distSqr > 64) return;

            MonetarySavedData data = MonetarySavedData.get(level);
            GlobalNodePos globalPos = new GlobalNodePos(level.m_46472_().m_135782_(), pkt.pos);

            MonetarySavedData.SmartGridNode node = data.getSmartGridNode(globalPos);
            // An unknown position is ignored silently; only a failed permission check tells the
            // player why.
            if (node == null) return;
            if (!SecurityUtil.isAuthorized(player, node.owner)) {
                player.m_5661_(Component.m_237115_("message.monetary.no_permission_energy_config"), false);
                return;
            }

            // When unbind is set, the three settings fields are ignored.
            if (pkt.unbind) {
                data.unbindSmartGrid(globalPos);
                player.m_5661_(Component.m_237115_("message.monetary.power_unbound"), false);
            } else {
                // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
                node.safetyBufferPercent = Math.max(0, Math.min(100, pkt.safetyBuffer));
                // Only a floor applies here: 40 becomes 100, while 5000 passes unchanged.
                node.maxTransferFE = Math.max(100, pkt.transferLimit);
                node.active = pkt.active;
                data.m_77762_();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
