/*
 * Drives the mod's startup, commands and bank checks end to end through ExampleHost, which each
 * test starts on a JUnit temporary directory and the @AfterEach hook stops. Tests feed text lines
 * to host.line, either slash commands or host verbs such as use, slot, click, type and tick. They
 * then assert on the last message the player was told, on balances read through MonetaryAPI, and
 * on static stores such as MarketDatabase and DatapadScreen. Stopping and restarting the host on
 * the same directory keeps saved state, and the restart tests use that to prove welcome gifts and
 * cashed checks are not repeated.
 */
package com.elviza.server;

import static org.junit.jupiter.api.Assertions.*;

import com.elviza.MonetaryAPI;
import com.elviza.client.gui.DatapadScreen;
import com.elviza.config.MonetaryConfig;
import com.elviza.core.BankCheckItem;
import com.elviza.core.ModItems;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;
import com.elviza.example.ExampleHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs S1–S6, S8–S10 and S14, played through the example host (S7 with the HUD in HudAndGridTest). */
class StartAndCommandsTest {
    /**
     * A new directory for each test, so config, saves and market.json copies never carry over
     * between tests; every restart within one test reuses it.
     */
    @TempDir Path run;
    ExampleHost host;

    /**
     * Stops whichever host start() left in the field last; tests that restart stop the earlier
     * host themselves first.
     */
    @AfterEach void stop() { if (host != null) host.stop(); }

    /**
     * Keeps the host in the field so stop() can reach it; calling it again on the same run
     * directory loads what the previous host saved.
     */
    ExampleHost start() { host = ExampleHost.start(run); return host; }

    /**
     * Returns the empty string when nothing was told, so a command that answers nothing fails an
     * equality check instead of throwing.
     */
    String last(ServerPlayer p) { List<String> m = p.messages(); return m.isEmpty() ? "" : m.get(m.size() - 1); }

    /**
     * Clears the messages first, so the result is what this one line produced; the method shares
     * its name with the Path field run, and Java keeps the two apart.
     */
    String run(String line) throws Exception { host.player.clearMessages(); host.line(line); return last(host.player); }

    long credits(ServerPlayer p) { return MonetaryAPI.getCredits(p); }

    /** Slot of the first stack of the item in the player's inventory, -1 when none. */
    int slotOf(Item item) {
        // Checks only indices 0 to 35, so a stack anywhere else is not found; the first match
        // wins, which matters once more than one check is held.
        for (int i = 0; i < 36; i++) if (host.player.m_150109_().m_8020_(i).m_150930_(item)) return i;
        return -1;
    }

    /**
     * Selects the held slot, so a following use line acts on that stack.
     */
    void holdSlot(int slot) throws Exception { host.line("slot " + slot); }

    @Test void s1_loadRegistersItemsAndLoadsMarketAndDatabasesFromConfigAndBundledData() {
        start();
        // The datapad id must resolve to something other than Items.f_41852_, showing the item is
        // registered under monetary:datapad.
        assertNotEquals(Items.f_41852_, ForgeRegistries.ITEMS.getValue(new ResourceLocation("monetary", "datapad")));
        assertEquals(600, MarketDatabase.get("minecraft:diamond").buyPrice);
        assertTrue(Files.exists(run.resolve("config/monetary/market.json")), "default market.json copied to the config folder");
        // iron_delivery, which SealsTest fulfils later, must be among the loaded contracts.
        assertTrue(MonetaryDatabase.CONTRACTS.stream().anyMatch(c -> "iron_delivery".equals(c.id)));
    }

    @Test void s2_firstLoginGivesCreditsDatapadAndWelcomeOnlyOnce() {
        start();
        assertTrue(host.player.messages().contains("[chat] Welcome to Monetary! You received 1,000 starting credits and a Datapad: right-click it to open your terminal."));
        assertEquals(1000, credits(host.player));
        assertTrue(slotOf(ModItems.DATAPAD.get()) >= 0);
        // Restarting on the same directory: the second login must bring no message at all and
        // leave 1000, so neither the welcome nor the 1,000 credits is granted twice.
        host.stop();
        start();
        assertEquals(List.of(), host.player.messages());
        assertEquals(1000, credits(host.player));
    }

    @Test void s3_walletShowsBalanceAndSwitchesBetweenPersonalAndTeamWallet() throws Exception {
        start();
        // 1,000 credits are shown abbreviated as 1K.
        assertEquals("[chat] Personal wallet: 1K Cr, 0 RP", run("/monetary wallet"));
        assertEquals("[chat] You are now using your personal wallet.", run("/monetary wallet personal"));
        // Only the prefix is compared, because the team's name follows it.
        assertTrue(run("/monetary wallet team").startsWith("[chat] You are now using the team wallet of"));
    }

    @Test void s4_checkAndAssegnoTurnCreditsIntoBankChecks() throws Exception {
        start();
        assertEquals("[chat] Issued a check for 100 Cr.", run("/monetary check 100"));
        assertEquals("[chat] Issued a check for 50 Cr.", run("/monetary assegno 50"));
        // Both command names issue a check and debit its value: 1000 - 100 - 50 = 850.
        assertEquals(850, credits(host.player));
        // slotOf returns the first bank check, expected here to be the 100 Cr one; the assertions
        // would fail if the 50 Cr check sat in a lower slot.
        int slot = slotOf(ModItems.BANK_CHECK.get());
        assertEquals(100, BankCheckItem.getCheckValue(host.player.m_150109_().m_8020_(slot)));
        // The issuer recorded is the issuing player's name.
        assertEquals("Player", BankCheckItem.getCheckIssuer(host.player.m_150109_().m_8020_(slot)));
    }

    @Test void s5_usingABankCheckCreditsItsValueOnce() throws Exception {
        start();
        run("/monetary check 300");
        int slot = slotOf(ModItems.BANK_CHECK.get());
        // Keeps a copy of the check before cashing, so the same check can be presented a second
        // time.
        ItemStack copy = host.player.m_150109_().m_8020_(slot).m_41777_();
        holdSlot(slot);
        assertEquals("[actionbar] Cashed a check for 300 Cr from Player.", run("use"));
        // 1000 - 300 on issuing, + 300 on cashing, back to 1000.
        assertEquals(1000, credits(host.player));
        assertTrue(host.player.m_150109_().m_8020_(slot).m_41619_(), "the check is used up");
        // The copy goes back into the used-up slot; cashing it must be refused with the balance
        // still 1000, so a duplicated check pays only once.
        host.player.m_150109_().m_6836_(slot, copy);
        assertEquals("[actionbar] This check is invalid or has already been cashed.", run("use"));
        assertEquals(1000, credits(host.player));
    }

    @Test void s6_openMenuEmpireAndTheDatapadItemOpenTheDatapadWithTheAccountData() throws Exception {
        start();
        Minecraft mc = Minecraft.m_91087_();
        // Issuing a 70 Cr check first gives the account a transaction for the Datapad to show.
        run("/monetary check 70");
        for (String line : List.of("/monetary open", "/monetary menu", "/empire")) {
            // The shown screen is reset before each line, so a DatapadScreen in f_91080_
            // afterwards can only come from that line.
            mc.m_91152_(null);
            run(line);
            assertInstanceOf(DatapadScreen.class, mc.f_91080_, line);
        }
        // run clears the messages before each line, so this list holds only what /empire said;
        // open and menu are checked only for the screen.
        assertEquals(List.of("[chat] /empire is deprecated, use /monetary instead."), host.player.messages());
        // The latest entry in the Datapad's server transaction list is the check, recorded as a
        // debit of -70.
        assertEquals(-70, DatapadScreen.SERVER_TRANSACTIONS.get(DatapadScreen.SERVER_TRANSACTIONS.size() - 1).amount);
        mc.m_91152_(null);
        // Holding the datapad and using it must open the same screen as the commands.
        holdSlot(slotOf(ModItems.DATAPAD.get()));
        run("use");
        assertInstanceOf(DatapadScreen.class, mc.f_91080_);
    }

    @Test void theCommonConfigFileSetsWhatTheJobsReadAndWrongValuesAreCorrectedAsForgeDoes() throws Exception {
        // The file is written before start so the host reads it at load: 0 lies below the allowed
        // range of maxItemsPerSec, and "soon" is a string where a number is expected.
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/monetary-common.toml"),
                "[economy]\nmaxItemsPerSec = 0\nmarketShiftIntervalTicks = \"soon\"\n[recipePricing]\nenabled = false\n");
        start();
        // With recipe pricing off, recompute answers with the disabled message instead of
        // recomputing.
        assertEquals("[chat] [Monetary] prezzi da ricette disattivati (recipePricing.enabled=false)", run("/monetary prices recompute"));
        assertEquals(1, MonetaryConfig.getMaxItemsPerSec(), "a number out of range: the nearest bound");
        assertEquals(12000, MonetaryConfig.getMarketShiftIntervalTicks(), "a value of the wrong type: the default");
        // The corrected value is written back to the file, together with the option's comment
        // text.
        String file = Files.readString(run.resolve("config/monetary-common.toml"));
        assertTrue(file.contains("maxItemsPerSec = 1") && file.contains("#Maximum number of items an Export Seal can sell per second"), file);
    }

    @Test void s8_reloadAndRecomputeDeriveRecipePricesAndSyncTheCatalogToThePlayer() throws Exception {
        start();
        assertEquals("[chat] Monetary market and databases reloaded.", run("/monetary reload"));
        Ingredient iron = Ingredient.of(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:iron_ingot")));
        // Nine iron ingots make one iron block; the recipe is added to the running server after
        // start, so only a recompute can price it.
        host.server.recipes().addRecipe(new ShapelessRecipe(new ResourceLocation("test", "iron_block"),
                new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:iron_block"))),
                iron, iron, iron, iron, iron, iron, iron, iron, iron));
        run("/monetary open");
        host.line("click 70 125");                                    // the market tab's Components category
        host.line("click 250 92");                                    // its search box
        host.line("type iron_block");
        // Before recompute, the open Datapad's filtered list holds no iron_block.
        assertEquals(List.of(), listed());
        // The reply counts one recipe read and one converted.
        assertTrue(run("/monetary prices recompute").startsWith("[chat] [Monetary] ricette lette 1, convertite 1"));
        // The screen is not reopened, so the entry can only appear because recompute sent the new
        // catalog to the open Datapad.
        assertEquals(List.of("minecraft:iron_block"), listed().stream().map(e -> e.itemId).toList(), "the catalog reached the open Datapad");
    }

    /** The market entries the open Datapad lists. */
    @SuppressWarnings("unchecked")
    static List<MarketDatabase.Entry> listed() throws Exception {
        // filteredEntries is private to DatapadScreen and is read by reflection from the screen
        // now shown; this throws if that screen is not a DatapadScreen.
        Field f = DatapadScreen.class.getDeclaredField("filteredEntries");
        f.setAccessible(true);
        return (List<MarketDatabase.Entry>) f.get(Minecraft.m_91087_().f_91080_);
    }

    @Test void s9_marketShiftAnnouncesNewsAndStatusShowsTheRemainingTime() throws Exception {
        start();
        // The default interval of 12000 ticks at 20 ticks a second is 600 s, shown as 10 min 0 s.
        assertEquals("[chat] Market: Market Stable: Normal commodity trading across all sectors. | next shift in 10 min 0 s",
                run("/monetary market status"));
        run("/monetary market shift");
        List<String> told = host.player.messages();
        // The news line comes first and the confirmation second.
        assertTrue(told.get(0).startsWith("[chat] [Market News] "), told.toString());
        assertEquals("[chat] Market shift triggered.", told.get(1));
        // 20 ticks take one second off: 10 min 0 s becomes 9 min 59 s, so the shift also restarted
        // the countdown, and the stable state is gone.
        host.line("tick 20");
        String status = run("/monetary market status");
        assertTrue(status.endsWith("| next shift in 9 min 59 s"), status);
        assertFalse(status.contains("Market Stable"), status);
    }

    @Test void s10_adminCommandsChangeBalancesTrendsAndIssueChecks() throws Exception {
        ServerPlayer p = start().player;
        assertEquals("[chat] Added 500 Cr to Player.", run("/monetary admin addcredits Player 500"));
        assertEquals("[chat] Added 40 RP to Player.", run("/monetary admin addrp Player 40"));
        assertEquals("[chat] Added 3 reputation to Player.", run("/monetary admin addrep Player 3"));
        // reward adds all three amounts in one command.
        assertEquals("[chat] Reward received: +100 Cr, +10 RP, +2 reputation.", run("/monetary admin reward Player 100 10 2"));
        // The item id is quoted because it contains a colon.
        assertEquals("[chat] Market trend of minecraft:diamond set to +20%.", run("/monetary admin settrend \"minecraft:diamond\" 20"));
        // The last argument, Treasury, becomes the check's issuer.
        assertEquals("[chat] Issued a check for 250 Cr to Player.", run("/monetary admin issuecheck Player 250 Treasury"));
        // 1000 + 500 + 100 = 1600 Cr, shown rounded as 2K; 40 + 10 = 50 RP.
        assertEquals("[chat] Personal wallet: 2K Cr, 50 RP", run("/monetary wallet"));
        // 3 + 2 reputation.
        assertEquals(5, com.elviza.data.MonetarySavedData.get(host.server.m_129783_()).getReputation(p.m_20148_()));
        // 600 raised by 20% is 720.
        assertEquals(720, MarketDatabase.get("minecraft:diamond").buyPrice);
        // Unlike /monetary check, the admin check debits nothing, so the balance is still 1600.
        assertEquals(1600, credits(p));
        ItemStack check = p.m_150109_().m_8020_(slotOf(ModItems.BANK_CHECK.get()));
        assertEquals(250, BankCheckItem.getCheckValue(check));
        assertEquals("Treasury", BankCheckItem.getCheckIssuer(check));
    }

    @Test void operatorOnlyCommandsAreRefusedToANonOperator() {
        start();
        // A second player, logged in with 0 as the second argument; the host's own player is the
        // operator.
        ServerPlayer other = host.server.login("Other", 0);
        for (String cmd : List.of("/monetary admin addcredits Other 500", "/monetary admin settrend \"minecraft:diamond\" 50",
                "/monetary reload", "/monetary prices recompute", "/monetary market shift")) {
            other.clearMessages();
            // Each refused command returns 0 and still tells the player something.
            assertEquals(0, host.server.runCommand(other, cmd), cmd);
            assertFalse(other.messages().isEmpty(), cmd);
        }
        // None of the refused commands took effect: the balance, the diamond price and the market
        // news are all unchanged.
        assertEquals(1000, credits(other));
        assertEquals(600, MarketDatabase.get("minecraft:diamond").buyPrice);
        assertFalse(other.messages().stream().anyMatch(m -> m.contains("Market News")));
    }

    @Test void checkIsRefusedWithInsufficientFunds() throws Exception {
        start();
        // 5000 is more than the balance of 1000; both amounts appear abbreviated.
        assertEquals("[chat] Insufficient funds: the check needs 5K Cr but your balance is 1K Cr.", run("/monetary check 5000"));
        assertEquals(1000, credits(host.player));
        // No check is handed out and nothing is debited.
        assertEquals(-1, slotOf(ModItems.BANK_CHECK.get()));
    }

    @Test void blankAndRedeemedChecksAreRefusedAlsoAfterARestart() throws Exception {
        start();
        // A bank check created directly carries no value, unlike one issued by command.
        host.player.m_150109_().m_6836_(5, new ItemStack(ModItems.BANK_CHECK.get()));
        holdSlot(5);
        assertEquals("[actionbar] This check is blank. Issue one with /monetary check <amount>.", run("use"));
        run("/monetary admin issuecheck Player 400");
        int slot = slotOf(ModItems.BANK_CHECK.get());
        while (BankCheckItem.getCheckValue(host.player.m_150109_().m_8020_(slot)) == 0) slot++;
        ItemStack copy = host.player.m_150109_().m_8020_(slot).m_41777_();
        holdSlot(slot);
        run("use");
        // The admin check cost nothing to issue, so cashing its 400 brings 1000 to 1400.
        assertEquals(1400, credits(host.player));
        // After a restart on the same directory the copy must still be refused, so the record of
        // cashed checks survives the restart.
        host.stop();
        start();
        // slot keeps its value from before the restart.
        host.player.m_150109_().m_6836_(slot, copy);
        holdSlot(slot);
        assertEquals("[actionbar] This check is invalid or has already been cashed.", run("use"));
        assertEquals(1400, credits(host.player));
    }

    @Test void theExampleSkipsAMistypedLineAndStillSavesAtTheEnd() throws Exception {
        java.io.InputStream stdin = System.in;
        try {
            // Three lines on stdin: tick with a word instead of a number, click with one
            // coordinate, and a valid admin command; main takes the run directory as its argument.
            System.setIn(new java.io.ByteArrayInputStream("tick soon\nclick 5\n/monetary admin addcredits Player 5\n".getBytes()));
            ExampleHost.main(new String[] { run.toString() });
        } finally {
            // System.in is restored even if main throws, so later tests read the real stdin.
            System.setIn(stdin);
        }
        // A new host on the same directory sees 1005, so main applied and saved the added 5 after
        // skipping the two bad lines.
        start();
        assertEquals(1005, credits(host.player));
    }

    @Test void s14_legacyIdsRemapToThisModsItems() {
        start();
        // An event built by hand with five ids that are no longer registered, posted on the Forge
        // event bus so the mod's handler answers each mapping.
        MissingMappingsEvent event = new MissingMappingsEvent();
        var pad = event.addMissing(ForgeRegistries.ITEMS, new ResourceLocation("industrialempire", "empire_datapad"));
        var drive = event.addMissing(ForgeRegistries.ITEMS, new ResourceLocation("empiremarket", "empire_market_me_drive"));
        var check = event.addMissing(ForgeRegistries.ITEMS, new ResourceLocation("kubejs", "bank_check"));
        var provider = event.addMissing(ForgeRegistries.BLOCKS, new ResourceLocation("kubejs", "market_provider"));
        var scripted = event.addMissing(ForgeRegistries.ITEMS, new ResourceLocation("kubejs", "copper_gear"));
        MinecraftForge.EVENT_BUS.post(event);
        assertEquals(ModItems.DATAPAD.get(), pad.getTarget());
        assertEquals(ModItems.MARKET_ME_DRIVE.get(), drive.getTarget());
        assertEquals(ModItems.BANK_CHECK.get(), check.getTarget());
        // The old provider block has no counterpart here and is marked IGNORE instead of remapped.
        assertEquals(MissingMappingsEvent.Action.IGNORE, provider.getAction());
        assertEquals(MissingMappingsEvent.Action.DEFAULT, scripted.getAction(), "an item with no counterpart is left to be reported missing");
    }
}
