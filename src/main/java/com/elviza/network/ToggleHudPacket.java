/*
 * Carries a HUD command as an action code plus an anchor name and x/y offsets; encode and decode
 * move these over the network in one fixed order, and handle queues the matching overlay change on
 * the context's work queue. Action 0 toggles the overlay, 1 sets the anchor by enum name, 2 sets
 * the offset, and any other code does nothing.
 */
package com.elviza.network;

import com.elviza.client.gui.MonetaryHudOverlay;
import com.elviza.config.MonetaryConfig;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ToggleHudPacket {
    private final int action;
    private final String anchor;
    private final int offX;
    private final int offY;

    public ToggleHudPacket() {
        this(0, "TOP_RIGHT", 4, 4);
    }

    public ToggleHudPacket(int action, String anchorName, int offX, int offY) {
        this.action = action;
        // A null name falls back to "TOP_RIGHT", so handle never calls toUpperCase on null.
        this.anchor = anchorName != null ? anchorName : "TOP_RIGHT";
        this.offX = offX;
        this.offY = offY;
    }

    public static void encode(ToggleHudPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.action);
        buf.m_130070_(packet.anchor);
        buf.writeInt(packet.offX);
        buf.writeInt(packet.offY);
    }

    public static ToggleHudPacket decode(FriendlyByteBuf buf) {
        // Fields are read in the same order encode wrote them; reordering either side would
        // misalign every field after the change.
        int action = buf.readInt();
        String anchor = buf.m_130277_();
        int offX = buf.readInt();
        int offY = buf.readInt();
        return new ToggleHudPacket(action, anchor, offX, offY);
    }

    public static void handle(ToggleHudPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> {
            if (packet.action == 0) {
                MonetaryHudOverlay.toggle();
            } else if (packet.action == 1) {
                try {
                    // Upper-casing with Locale.ROOT lets "top_right" match TOP_RIGHT; an unknown
                    // name throws IllegalArgumentException, which is ignored, leaving the anchor
                    // unchanged.
                    MonetaryConfig.HudAnchor anchor = MonetaryConfig.HudAnchor.valueOf(packet.anchor.toUpperCase(Locale.ROOT));
                    MonetaryHudOverlay.setAnchor(anchor);
                } catch (IllegalArgumentException ignored) {
                }
            } else if (packet.action == 2) {
                MonetaryHudOverlay.setOffset(packet.offX, packet.offY);
            }
        });
        // The packet is marked handled at once, before the queued work runs.
        contextSupplier.get().setPacketHandled(true);
    }
}
