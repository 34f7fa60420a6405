/*
 * Checks the refusals behind Datapad actions and the messages they send back, on a new host and
 * world in a temporary folder for each test. Actions reach the server either as clicks at fixed
 * coordinates of the open screen or, through act, as a DatapadActionPacket sent directly. The
 * reply is read by reflection from the screen's statusMessage field, so every test opens the
 * Datapad first. Saved data is changed directly between actions to create states the screen does
 * not know about, and balances are checked afterwards to show that a refusal changes nothing. The
 * last test clears the current server to act as a client of a dedicated server and checks the
 * catalog sync by hash.
 */
package com.elviza.client;

import com.elviza.client.gui.DatapadScreen;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;
import com.elviza.network.DatapadActionPacket;
import com.elviza.network.MarketTradePacket;
import com.elviza.network.PacketHandler;
import com.elviza.network.SyncCatalogPacket;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.elviza.network.DatapadActionPacket.*;
import static org.junit.jupiter.api.Assertions.*;

/** The rules behind the Datapad jobs: refusals and their messages on the open Datapad, and the catalog hash check. */
class DatapadRulesTest {
    // Market tab of the Datapad (GUI 640x360): list rows from y 125 every 18; quantity and trade buttons.
    static final String MINUS_10 = "413 166", MINUS = "436 166", PLUS_10 = "533 166", MAX = "565 166", BUY = "445 206", SELL = "536 206";

    /**
     * JUnit makes a new empty folder for each test, so each test starts with a new world at the
     * starting balance of 1000 Cr.
     */
    @TempDir Path dir;
    ExampleHost host;

    @BeforeEach void start() { host = ExampleHost.start(dir); }
    @AfterEach void stop() { host.stop(); }

    /**
     * Ignores the boolean that line returns, and any exception fails the test, unlike main's loop.
     */
    void in(String... lines) throws Exception { for (String l : lines) host.line(l); }
    void click(String xy) throws Exception { host.line("click " + xy); }
    /**
     * Market list rows are 18 apart from y 125: marketRow(4) gives "250 197", the Diamond row.
     */
    static String marketRow(int r) { return "250 " + (125 + 18 * r); }
    UUID acc() { return host.player.m_20148_(); }
    MonetarySavedData data() { return MonetarySavedData.get(host.server.m_129783_()); }
    Inventory inv() { return host.player.m_150109_(); }
    static ItemStack stack(String id, int n) { return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)), n); }

    /** The status line of the open Datapad: the message the server sent back. */
    static String status() throws Exception {
        // The field is private, so it is opened with setAccessible. Field.get needs a
        // DatapadScreen in Minecraft.m_91087_().f_91080_; with no Datapad open it throws, so each
        // test runs /monetary open first.
        Field f = DatapadScreen.class.getDeclaredField("statusMessage");
        f.setAccessible(true);
        return (String) f.get(Minecraft.m_91087_().f_91080_);
    }

    /** Sends a Datapad action to the server as the screen does and returns the message that came back. */
    String act(int action, String id) throws Exception {
        // The status is read straight after sending, with no tick in between, so the assertion
        // needs the reply to be on the screen by the time sendToServer returns.
        PacketHandler.sendToServer(new DatapadActionPacket(action, id, 0));
        return status();
    }

    @Test
    void marketRefusalsComeBackAsMessagesAndChangeNothing() throws Exception {
        in("/monetary admin addcredits Player 1000", "/monetary open");        // 2000 Cr, Cobblestone picked
        // The balance covers this order, so the only reason left to refuse it is the size limit.
        for (int i = 0; i < 58; i++) click(PLUS_10);                           // 581 cobblestone, 1162 Cr
        click(BUY);
        assertEquals("Order too large: the maximum is 576 items.", status());

        click(marketRow(4));                                                    // Diamond, 600 Cr
        click(PLUS_10);
        click(BUY);                                                             // 11 diamonds: the screen refuses itself
        // This text is the screen's own refusal; every server reply in these tests is in English.
        assertEquals("Crediti insufficienti!", status());
        // Takes the quantity from 11 back down to 1, so the order is one diamond at 600 Cr.
        click(MINUS_10);
        data().removeCredits(acc(), 1500);                                      // the screen still believes 2000 Cr
        click(BUY);
        assertEquals("Not enough credits: 600 Cr required.", status());
        // The refused order leaves the 500 Cr in place.
        assertEquals(500, data().getCredits(acc()));

        inv().m_36054_(stack("minecraft:coal", 5));
        click(marketRow(1));                                                    // Coal: 5 in the inventory
        // Overwrites each slot whose m_41613_() is 5 with ItemStack.f_41583_, which takes out the
        // coal just added while the open screen keeps its count of 5.
        for (int i = 0; i < inv().m_6643_(); i++) if (inv().m_8020_(i).m_41613_() == 5) inv().m_6836_(i, ItemStack.f_41583_);
        click(SELL);                                                            // the screen still counts 5
        assertEquals("You don't have enough of this item to sell.", status());
        assertEquals(500, data().getCredits(acc()));

        // Bypasses the screen and sends a trade for an item that has no market entry, so only the
        // server's listing check can refuse it.
        PacketHandler.sendToServer(new MarketTradePacket("minecraft:dirt", 1, true));
        assertEquals("This item is not listed on the market.", status());
        assertEquals(500, data().getCredits(acc()));
    }

    @Test
    void researchNeedsPrerequisitesReputationAndRpWithTheTechnologyDivisionDiscount() throws Exception {
        in("/monetary open");
        assertEquals("Missing prerequisite: mechanical", act(ACTION_RESEARCH, "materials"));
        data().unlockTech(acc(), "mechanical");
        assertEquals("Not enough reputation: 20 required.", act(ACTION_RESEARCH, "electrical"));
        in("/monetary admin addrep Player 20");
        // Both requirements for electrical are now met except RP; with nothing to spend yet, RP is
        // the only refusal left.
        assertEquals("Not enough Research Points: 200 RP required.", act(ACTION_RESEARCH, "electrical"));

        data().setDivisionTier(acc(), "technology", 2);                         // -10% RP: 150 -> 135
        // Exactly the discounted cost: without the discount, 135 RP would fall short of 150 and
        // the research would be refused, and the 0 RP checked below shows that exactly 135 was
        // charged.
        in("/monetary admin addrp Player 135");
        assertEquals("Research completed: Materials Processing!", act(ACTION_RESEARCH, "materials"));
        assertEquals(0, data().getRP(acc()));
        // Researching an unlocked tech again is refused.
        assertEquals("Technology already unlocked.", act(ACTION_RESEARCH, "materials"));
    }

    @Test
    void divisionUpgradesAndTheHoldingNeedTechReputationCreditsAndStopAtTheMaxTier() throws Exception {
        in("/monetary open");
        data().setDivisionTier(acc(), "logistics", 5);
        // Tier 5 is the top tier here, so the upgrade is refused before any other check.
        assertEquals("This division is already at the maximum tier.", act(ACTION_UPGRADE_DIVISION, "logistics"));
        data().setDivisionTier(acc(), "mining", 1);
        assertEquals("Requires technology: mechanical", act(ACTION_UPGRADE_DIVISION, "mining"));
        data().unlockTech(acc(), "mechanical");
        assertEquals("Not enough reputation: 20 required.", act(ACTION_UPGRADE_DIVISION, "mining"));
        in("/monetary admin addrep Player 20");
        assertEquals("Not enough credits: 10000 Cr required.", act(ACTION_UPGRADE_DIVISION, "mining"));
        // A refusal on credits leaves mining at tier 1, since the 1000 Cr falls short of 10000.
        assertEquals(1, data().getDivisionTier(acc(), "mining"));

        assertEquals("You need at least 3 divisions at Tier 3 to found a holding.", act(ACTION_FOUND_HOLDING, ""));
        // Together with logistics at tier 5, this makes three divisions at tier 3 or higher, so
        // the division check passes and only money is checked.
        for (String d : List.of("mining", "energy")) data().setDivisionTier(acc(), d, 3);
        assertEquals("You need 1,000,000 Cr to found a holding.", act(ACTION_FOUND_HOLDING, ""));
        assertFalse(data().isHoldingFounded(acc()));
        // Still the starting 1000 Cr: neither refusal charged anything.
        assertEquals(1000, data().getCredits(acc()));
    }

    @Test
    void contractsNeedTechAndItemsAndRepeatablesWaitTheirCooldownWhileTheShopNeedsTechAndCredits() throws Exception {
        in("/monetary open");
        assertEquals("Requires technology: mechanical", act(ACTION_DELIVER_CONTRACT, "circuit_batch"));
        assertEquals("Missing materials for contract First Supplies.", act(ACTION_DELIVER_CONTRACT, "first_supplies"));

        // 24 ingots cover more than one delivery; DatapadTest shows a delivery using 8.
        inv().m_36054_(stack("minecraft:iron_ingot", 24));
        assertEquals("Contract delivered! +280 Cr, +10 RP, +2 reputation", act(ACTION_DELIVER_CONTRACT, "iron_delivery"));
        assertEquals("Contract Iron Delivery is on cooldown or has reached its daily delivery limit.", act(ACTION_DELIVER_CONTRACT, "iron_delivery"));
        // 1200 ticks is enough for the repeatable contract's cooldown to pass.
        in("tick 1200");
        assertEquals("Contract delivered! +280 Cr", act(ACTION_DELIVER_CONTRACT, "iron_delivery"));  // RP and reputation once
        assertEquals(10, data().getRP(acc()));
        // 1000 + 280 + 280 = 1560: each delivery pays credits, but RP stays at 10 from the first.
        assertEquals(1560, data().getCredits(acc()));

        assertEquals("Requires technology: mechanical", act(ACTION_BUY_SHOP, "monetary:procurement_seal"));
        data().removeCredits(acc(), 1200);
        // 1000 + 560 - 1200 = 360 Cr is below the 500 Cr price, so the purchase is refused and the
        // balance stays the same.
        assertEquals("Not enough credits: 500 Cr required.", act(ACTION_BUY_SHOP, "monetary:export_seal"));
        assertEquals(360, data().getCredits(acc()));
    }

    @Test
    void aContractLineNamingADataPackItemTagIsMetByItemsOfTheTagOnly() throws Exception {
        // Writes a data pack into the world's datapacks folder with the namespace extra: tag gems
        // holds diamond and the nested tag green, which holds emerald.
        Path pack = dir.resolve("saves/world/datapacks/gems/data/extra");
        Files.createDirectories(pack.resolve("tags/items"));
        Files.createDirectories(pack.resolve("monetary/contracts"));
        Files.writeString(pack.resolve("tags/items/gems.json"), "{\"values\": [\"minecraft:diamond\", \"#extra:green\"]}");
        Files.writeString(pack.resolve("tags/items/green.json"), "{\"values\": [\"minecraft:emerald\"]}");
        Files.writeString(pack.resolve("monetary/contracts/gem_order.json"),
                "{\"id\":\"gem_order\",\"name\":\"Gem Order\",\"lines\":[{\"item\":\"#extra:gems\",\"count\":3}],\"pay\":500,\"repeat\":false}");
        // Reloads so the new pack's tags and contract are read before the Datapad opens.
        host.server.reloadResources();
        in("/monetary open");
        inv().m_36054_(stack("minecraft:coal", 3));
        inv().m_36054_(stack("minecraft:diamond", 2));
        // The 3 coal do not count toward the tag and the 2 diamonds are fewer than 3, so delivery
        // is refused.
        assertEquals("Missing materials for contract Gem Order.", act(ACTION_DELIVER_CONTRACT, "gem_order"));
        inv().m_36054_(stack("minecraft:emerald", 1));
        // One emerald, matched through the nested tag, brings the count to 3; the zeros come from
        // a contract that gives no RP or reputation.
        assertEquals("Contract delivered! +500 Cr, +0 RP, +0 reputation", act(ACTION_DELIVER_CONTRACT, "gem_order"));
        assertEquals(1500, data().getCredits(acc()));
        assertEquals(3, DatapadTest.count(inv(), "minecraft:coal"));
        // The coal is left alone and both gems are used up; 1000 + 500 gives the 1500 Cr above.
        assertEquals(0, DatapadTest.count(inv(), "minecraft:diamond") + DatapadTest.count(inv(), "minecraft:emerald"));
    }

    @Test
    void catalogHashAsksForTheFullCatalogOnAMismatchAndSkipsItOnAMatch() throws Exception {
        ServerLifecycleHooks.setCurrentServer(null);          // the client of a dedicated server: the catalog comes over the wire
        try {
            // The entry built from the catalog of the integrated server before any sync.
            MarketDatabase.Entry local = MarketDatabase.get("minecraft:coal");
            PacketHandler.sendToPlayer(SyncCatalogPacket.hashOnly(), host.player);   // unknown hash: request, full payload installed
            MarketDatabase.Entry installed = MarketDatabase.get("minecraft:coal");
            // A new object with the same price shows the full payload was installed, not the local
            // entry kept.
            assertNotSame(local, installed);
            assertEquals(local.buyPrice, installed.buyPrice);
            assertEquals(16, MarketDatabase.getAll().size());

            // The server is set back only around the ticks and cleared again before the next
            // packet reaches the client.
            ServerLifecycleHooks.setCurrentServer(host.server);
            in("tick 101");                                   // past the request throttle
            ServerLifecycleHooks.setCurrentServer(null);
            PacketHandler.sendToPlayer(SyncCatalogPacket.hashOnly(), host.player);   // same hash: nothing asked
            // The same object is still there, so a matching hash installed nothing.
            assertSame(installed, MarketDatabase.get("minecraft:coal"));

            MonetaryDatabase.Tech automation = MonetaryDatabase.TECHS.get("industrial");
            // Changing this shared object in place is what changes the server's catalog and so its
            // hash.
            automation.rp = 500;                              // the server's catalog changes: a new hash
            ServerLifecycleHooks.setCurrentServer(host.server);
            in("tick 101");
            ServerLifecycleHooks.setCurrentServer(null);
            PacketHandler.sendToPlayer(SyncCatalogPacket.hashOnly(), host.player);
            assertNotSame(installed, MarketDatabase.get("minecraft:coal"));
            // After the new hash, both the market entries and the techs are replaced by new
            // objects, which carry the new RP cost.
            assertNotSame(automation, MonetaryDatabase.TECHS.get("industrial"));
            assertEquals(500, MonetaryDatabase.TECHS.get("industrial").rp);
        } finally {
            // Restores the server even when an assertion fails, so the stop after each test finds
            // it in place.
            ServerLifecycleHooks.setCurrentServer(host.server);
        }
    }
}
