/*
 * Tests the HUD overlay and the smart grid screen on a new host and world in a temporary folder
 * for each test. hud renders the Forge overlays for one frame and records each text as "text@x,y",
 * so tests check both what is drawn and where. The grid tests open the screen by sending
 * OpenSmartGridPacket to the player, click its buttons through the host and read the node back
 * from saved data to see what the server changed. node builds the same GlobalNodePos key on every
 * call, from the server's level and POS.
 */
package com.elviza.client;

import com.elviza.client.gui.SmartGridScreen;
import com.elviza.config.MonetaryConfig;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;
import com.elviza.network.OpenSmartGridPacket;
import com.elviza.network.PacketHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs C8 (HUD overlay) and C9 (smart grid screen). */
class HudAndGridTest {
    // Smart grid screen 240x186 at (200, 87): buffer buttons on y 170, limit buttons on y 206, toggle and disconnect on y 246.
    static final String BUFFER_50 = "318 170", LIMIT_1M = "318 206", TOGGLE = "265 246", DISCONNECT = "378 246";
    static final BlockPos POS = new BlockPos(1, 64, 2);

    @TempDir Path dir;
    ExampleHost host;

    @BeforeEach void start() { host = ExampleHost.start(dir); }
    @AfterEach void stop() { host.stop(); }

    void in(String... lines) throws Exception { for (String l : lines) host.line(l); }
    MonetarySavedData data() { return MonetarySavedData.get(host.server.m_129783_()); }
    GlobalNodePos node() { return new GlobalNodePos(host.server.m_129783_().m_46472_().m_135782_(), POS); }

    /** The texts the HUD overlays draw in one frame, as "text@x,y". */
    static List<String> hud() {
        List<String> out = new ArrayList<>();
        // Only the Component overload is overridden, so text drawn through other methods is not
        // recorded.
        ForgeGui.renderOverlays(new GuiGraphics(640, 360, 1) {
            @Override public int m_280614_(Font f, Component t, int x, int y, int c, boolean s) {
                out.add(t.getString() + "@" + x + "," + y);
                return super.m_280614_(f, t, x, y, c, s);
            }
        }, 0f);
        return out;
    }

    /** Every text the open screen draws in one frame. */
    static String shown() {
        List<String> out = new ArrayList<>();
        Minecraft.m_91087_().f_91080_.m_88315_(new GuiGraphics(640, 360, 1) {
            @Override public int m_280614_(Font f, Component t, int x, int y, int c, boolean s) { out.add(t.getString()); return super.m_280614_(f, t, x, y, c, s); }
        }, -1, -1, 0f);
        return String.join("\n", out);
    }

    @Test
    void hudCommandsToggleAndMoveTheOverlayOfBalancesAndDeltasWhichKeepsItsPlaceAfterARestartAndHintsOnce() throws Exception {
        in("/monetary admin addcredits Player 1000", "tick 100");   // HUD sync: 2000 Cr, +2000 since login
        // In order: the balance, the RP and reputation line, and the change since login.
        assertEquals(List.of("2K Cr@571,7", "0 RP · 0 REP@560,17", "+2K Cr@517,7"), hud());

        in("/monetary hud anchor bottom_left", "/monetary hud offset 10 20");
        assertTrue(host.player.messages().contains("[chat] HUD position set: BOTTOM_LEFT, offset 10, 20"), host.player.messages().toString());
        // The same three texts move together: the balance goes from 571,7 to 26,320.
        assertEquals(List.of("2K Cr@26,320", "0 RP · 0 REP@15,330", "+2K Cr@93,320"), hud());

        in("/monetary hud");
        assertTrue(host.player.messages().contains("[chat] Monetary HUD disabled."));
        // While disabled, no overlay text is drawn at all.
        assertEquals(List.of(), hud());
        in("/monetary hud");
        assertTrue(host.player.messages().contains("[chat] Monetary HUD enabled."));
        assertEquals(3, hud().size());

        // Read from the client's toast list; the last entry is the hint shown when the player
        // joined.
        List<String> toasts = Minecraft.m_91087_().m_91300_().shown();
        int before = toasts.size();
        assertEquals("Monetary - Right-click your Datapad or type /monetary", toasts.get(before - 1));
        host.stop();
        // The host is stopped and started on the same folder; the AfterEach stop then closes this
        // new host.
        host = ExampleHost.start(dir);                               // joins the same game folder again
        // No new toast after joining again shows the hint is recorded per game folder.
        assertEquals(before, toasts.size(), "the hint toast shows once");
        // start reloads the configs from the run folder, so these values come from the file
        // written before the restart.
        assertEquals(List.of(MonetaryConfig.HudAnchor.BOTTOM_LEFT, 10, 20),
                List.of(MonetaryConfig.getHudAnchor(), MonetaryConfig.getHudOffsetX(), MonetaryConfig.getHudOffsetY()), "kept in config/monetary-client.toml");
    }

    @Test
    void smartGridScreenSendsBufferLimitToggleAndDisconnectToTheServer() throws Exception {
        data().bindSmartGrid(node(), host.player.m_20148_());
        // The packet carries the values the screen shows, such as the 5000 of 10000 FE.
        PacketHandler.sendToPlayer(new OpenSmartGridPacket(POS, 25, 200_000, true, 5000, 10000), host.player);
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof SmartGridScreen);
        assertTrue(shown().contains("Station: 1, 64, 2") && shown().contains("5.0K / 10.0K FE"));

        // The node object is kept and its fields are checked after each click, so these assertions
        // need the server to change this same instance.
        MonetarySavedData.SmartGridNode n = data().getSmartGridNode(node());
        in("click " + BUFFER_50);
        assertEquals(50, n.safetyBufferPercent);
        in("click " + LIMIT_1M);
        assertEquals(1_000_000, n.maxTransferFE);
        in("click " + TOGGLE);
        assertFalse(n.active);
        // Toggling changes only the active flag; the buffer stays at 50.
        assertEquals(50, n.safetyBufferPercent);
        in("click " + DISCONNECT);
        assertNull(data().getSmartGridNode(node()));
        assertTrue(host.player.messages().contains("[chat] Smart Grid node disconnected."));
        // Disconnecting also closes the screen that the earlier check found in f_91080_.
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void smartGridConfigIsRefusedToOthersButOperatorsAndIgnoredFromAfar() throws Exception {
        // Bound to a random UUID, so the node belongs to another account.
        data().bindSmartGrid(node(), java.util.UUID.randomUUID());
        PacketHandler.sendToPlayer(new OpenSmartGridPacket(POS, 25, 200_000, true, 0, 1000), host.player);
        host.player.setPermissionLevel(0);
        in("click " + BUFFER_50);
        assertTrue(host.player.messages().contains("[chat] You are not authorized to configure this Smart Grid node."));
        // The refusal leaves the buffer at the 25 it had before.
        assertEquals(25, data().getSmartGridNode(node()).safetyBufferPercent);

        host.player.setPermissionLevel(4);                           // an operator may configure any node
        host.player.setPos(10.5, 64, 2.5);                           // but not out of reach: 8 blocks (64 squared)
        in("click " + BUFFER_50);
        // Out of reach, the click is dropped with no change, even for an operator.
        assertEquals(25, data().getSmartGridNode(node()).safetyBufferPercent);
        host.player.setPos(0.5, 64, 0.5);
        in("click " + BUFFER_50);
        assertEquals(50, data().getSmartGridNode(node()).safetyBufferPercent);
    }
}
