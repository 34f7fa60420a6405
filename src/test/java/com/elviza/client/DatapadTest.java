/*
 * Plays the Datapad only through the client: /monetary open, then clicks at fixed points of a
 * 640x360 GUI, then checks the status line, the inventory and the saved data. A new host and world
 * in a temporary folder are made for each test, starting from 1000 Cr. shown renders one frame of
 * the open screen with a GuiGraphics subclass that records each text it draws, so tests can check
 * what a tab shows. count and stack are package-level helpers that DatapadRulesTest also uses.
 */
package com.elviza.client;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.economy.EconomyGuards;
import com.elviza.example.ExampleHost;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs C1-C7: the Datapad opened by /monetary open and played with clicks where the screen draws its controls. */
class DatapadTest {
    // GUI 640x360, Datapad 536x298 at (52, 31). Tab centres on y = 49.
    static final String START = "102 49", HQ = "131 49", MARKET = "163 49", CONTRACTS = "216 49",
            RESEARCH = "275 49", DIVISIONS = "334 49", SHOP = "381 49", LEDGER = "419 49";
    /**
     * Points on the market tab and in the list search field, which hold only for this GUI size and
     * layout.
     */
    static final String SEARCH = "250 92", PLUS = "510 166", BUY = "445 206", SELL = "536 206";
    static final String ACTION = "450 307", FOUND_HOLDING = "180 296";

    @TempDir Path dir;
    ExampleHost host;

    @BeforeEach void start() { host = ExampleHost.start(dir); }
    @AfterEach void stop() { host.stop(); }

    void in(String... lines) throws Exception { for (String l : lines) host.line(l); }
    void click(String xy) throws Exception { host.line("click " + xy); }
    /** A row of a list: the market's (first row centre 125, 18 high) or a tab's (first row centre y0, row height h). */
    static String row(int y0, int h, int r) { return (h == 18 ? "250 " : "150 ") + (y0 + h * r); }

    UUID acc() { return host.player.m_20148_(); }
    MonetarySavedData data() { return MonetarySavedData.get(host.server.m_129783_()); }

    /**
     * Adds up m_41613_() over every slot whose item's registry key matches id, skipping slots
     * where m_41619_() is true; it returns 0 when none match.
     */
    static int count(Inventory inv, String id) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString().equals(id)) n += s.m_41613_();
        }
        return n;
    }
    static ItemStack stack(String id, int n) { return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), n); }

    /** The status line of the open Datapad: the message the server sent back. */
    static String status() throws Exception {
        // Needs a DatapadScreen in Minecraft.m_91087_().f_91080_, otherwise Field.get throws.
        Field f = DatapadScreen.class.getDeclaredField("statusMessage");
        f.setAccessible(true);
        return (String) f.get(Minecraft.m_91087_().f_91080_);
    }

    /** Every text the open screen draws in one frame. */
    static String shown() {
        List<String> out = new ArrayList<>();
        // Both overrides record the text and then call super, so the frame is still drawn.
        GuiGraphics g = new GuiGraphics(640, 360, 1) {
            @Override public int m_280614_(Font f, Component t, int x, int y, int c, boolean s) { out.add(t.getString()); return super.m_280614_(f, t, x, y, c, s); }
            @Override public int m_280648_(Font f, FormattedCharSequence t, int x, int y, int c) { out.add(t.getText()); return super.m_280648_(f, t, x, y, c); }
        };
        // The mouse is passed as -1, -1 and the partial tick as 0.
        Minecraft.m_91087_().f_91080_.m_88315_(g, -1, -1, 0f);
        // Joining with newlines lets a test check a label and its value as neighbours, such as
        // "Liquid Capital\n2K Cr".
        return String.join("\n", out);
    }

    @Test
    void everyTabShowsItsContentAndHqFollowsTheLiveRates() throws Exception {
        in("tick 100");                                   // first HUD sync: the rates are counted from here
        // The market stat and the ledger entry are written straight into saved data, between two
        // HUD syncs.
        data().addStatMarket(acc(), 50);
        data().recordTransaction(acc(), "Sell: 3x Coal", 18, 3);
        in("/monetary admin addcredits Player 1000", "/monetary open");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof DatapadScreen);
        assertTrue(shown().contains("Cobblestone"), "the market tab opens first");
        click(START);
        assertTrue(shown().contains("Getting Started") && shown().contains("Earn with Seals"));
        click(HQ);
        assertTrue(shown().contains("Liquid Capital\n2K Cr"));
        // The 50 Cr from the market was added after the first sync and has not been reported yet,
        // so no rate shows.
        assertFalse(shown().contains("+50 Cr / 5s"));
        in("tick 100");                                   // the HUD sync feeds the live rates
        assertTrue(shown().contains("Mercato & Sigilli Export\n+50 Cr / 5s"));
        click(CONTRACTS);
        assertTrue(shown().contains("Iron Delivery\n+280 Cr  +10 RP"));
        click(RESEARCH);
        assertTrue(shown().contains("Technology Tree") && shown().contains("Research cost: 50 RP"));
        click(DIVISIONS);
        assertTrue(shown().contains("Corporate Divisions") && shown().contains("Upgrade to Tier 1"));
        click(SHOP);
        assertTrue(shown().contains("Power Grid Seal") && shown().contains("Price: 500 Cr"));
        click(LEDGER);
        assertTrue(shown().contains("[SELL]\nSell: 3x Coal\n+ 18 Cr"));
    }

    @Test
    void marketSearchPicksAnItemThenBuysAndSellsFromTheInventory() throws Exception {
        data().setDivisionTier(acc(), "mining", 1);       // +5% on raw sales
        // Clicks into the search field and types, so the list filters to iron and its first row is
        // the ingot.
        in("/monetary open", "click " + SEARCH, "type iron");
        click(row(125, 18, 0));
        // Raises the quantity from 1 to 2.
        click(PLUS);
        MarketDatabase.Entry iron = MarketDatabase.get("minecraft:iron_ingot");
        // The expected cost comes from the same quote the server uses, and the message fixes it at
        // 80 Cr for 2.
        long cost = MarketDatabase.quoteBuy(iron, 2).total;
        click(BUY);
        assertEquals("Bought 2 items for 80 Cr.", status());
        assertEquals(2, count(host.player.m_150109_(), "minecraft:iron_ingot"));
        assertEquals(1000 - cost, data().getCredits(acc()));

        click(row(125, 18, 0));                           // picked again: quantity 1, 2 in the inventory
        // The mining tier 1 bonus of 1.05 is applied to the quoted sale, giving the 21 Cr in the
        // message.
        long earned = EconomyGuards.applySellBonus(MarketDatabase.quoteSell(iron, 1).total, 1.05);
        click(SELL);
        assertEquals("Sold 1 items for 21 Cr.", status());
        assertEquals(1, count(host.player.m_150109_(), "minecraft:iron_ingot"));
        assertEquals(1000 - cost + earned, data().getCredits(acc()));
    }

    @Test
    void contractsTabDeliversItemsFromTheInventoryForPayRpAndReputation() throws Exception {
        // Exactly what one Iron Delivery uses, so none are left afterwards.
        host.player.m_150109_().m_36054_(stack("minecraft:iron_ingot", 8));
        in("/monetary open");
        click(CONTRACTS);
        click(row(97, 24, 1));                            // Iron Delivery
        click(ACTION);
        assertEquals("Contract delivered! +280 Cr, +10 RP, +2 reputation", status());
        assertEquals(0, count(host.player.m_150109_(), "minecraft:iron_ingot"));
        // 1000 + 280 = 1280.
        assertEquals(1280, data().getCredits(acc()));
        assertEquals(10, data().getRP(acc()));
        assertEquals(2, data().getReputation(acc()));
        assertTrue(data().hasCompletedContract(acc(), "iron_delivery"));
    }

    @Test
    void researchTabUnlocksATechWithRp() throws Exception {
        in("/monetary admin addrp Player 80", "/monetary open");
        click(RESEARCH);
        click(row(95, 20, 0));                            // Mechanical Engineering, tier 1
        click(ACTION);
        assertEquals("Research completed: Mechanical Engineering!", status());
        assertTrue(data().hasTech(acc(), "mechanical"));
        // 80 - 50 = 30, the research cost the tab shows for this tech.
        assertEquals(30, data().getRP(acc()));
    }

    @Test
    void divisionsTabUpgradesADivisionForCredits() throws Exception {
        in("/monetary admin addcredits Player 5000", "/monetary open");
        click(DIVISIONS);
        click(row(96, 22, 0));                            // logistics
        click(ACTION);
        assertEquals("Division logistics upgraded to Tier 1!", status());
        assertEquals(1, data().getDivisionTier(acc(), "logistics"));
        // 1000 + 5000 - 4000 means the tier 1 upgrade cost 2000 Cr.
        assertEquals(4000, data().getCredits(acc()));
    }

    @Test
    void shopTabBuysAnItem() throws Exception {
        in("/monetary open");
        click(SHOP);
        click(row(96, 22, 0));                            // Export Seal
        click(ACTION);
        assertEquals("Purchased 1x Export Seal.", status());
        assertEquals(1, count(host.player.m_150109_(), "monetary:export_seal"));
        // 1000 - 500 = 500 for the Export Seal.
        assertEquals(500, data().getCredits(acc()));
    }

    @Test
    void hqFoundsTheHoldingWithThreeTierThreeDivisionsAndAMillion() throws Exception {
        for (String d : List.of("mining", "energy", "logistics")) data().setDivisionTier(acc(), d, 3);
        in("/monetary admin addcredits Player 1000000", "/monetary open");
        click(HQ);
        click(FOUND_HOLDING);
        assertEquals("Holding founded! Corporate bonuses are now active.", status());
        assertTrue(data().isHoldingFounded(acc()));
        // Founding took the full 1,000,000 Cr, leaving the starting 1000.
        assertEquals(1000, data().getCredits(acc()));
    }
}
