/*
 * Plays the economy through the example host and checks what players see. The cases cover the
 * 100-tick HUD sync, item tooltips, saved data surviving a restart and the MonetaryAPI calls. They
 * also cover recipe pricing through the recompute command, timed and forced market shifts, quote
 * walking with trend decay, and market files from data packs and config. Each test starts its own
 * host in the run directory, which also holds the config and save files the tests read and write,
 * and the host is stopped after every test.
 */
package com.elviza.server;

import static org.junit.jupiter.api.Assertions.*;

import com.elviza.MonetaryAPI;
import com.elviza.client.gui.DatapadScreen;
import com.elviza.client.gui.MonetaryHudOverlay;
import com.elviza.config.MonetaryConfig;
import com.elviza.core.BankCheckItem;
import com.elviza.core.ModItems;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;
import com.elviza.market.MarketFluctuationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs S11–S13 and S15–S17, and the market and saved-data rules they rest on, played through the example host. */
class EconomyJobsTest {
    /**
     * Also the host's game directory: the config/monetary and saves paths used below resolve
     * against it.
     */
    @TempDir Path run;
    ExampleHost host;

    @AfterEach void stop() { if (host != null) host.stop(); }

    ExampleHost start() { host = ExampleHost.start(run); return host; }

    /**
     * Looked up from the current host on each call, since s13 restarts the host and the saved data
     * must be fetched again afterwards.
     */
    MonetarySavedData data() { return MonetarySavedData.get(host.server.m_129783_()); }

    UUID me() { return host.player.m_20148_(); }

    String run(String line) throws Exception {
        // Cleared first, so the line returned belongs to this command; an empty string means the
        // command sent nothing.
        host.player.clearMessages();
        host.line(line);
        List<String> m = host.player.messages();
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    static net.minecraft.world.item.Item item(String id) { return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)); }

    String tooltip(ItemStack stack) {
        // The lines are joined with newlines, so assertions can match text that spans several
        // lines.
        return String.join("\n", stack.m_41651_(host.player, TooltipFlag.NORMAL).stream().map(c -> c.getString()).toList());
    }

    @Test void s11_every100TicksThePlayerGetsBalancesAndEarningRates() throws Exception {
        start();
        host.line("tick 100");
        // The starting balance of 1000 reaches the HUD on the first sync.
        assertEquals(1000, MonetaryHudOverlay.credits);
        data().addCredits(me(), 50);
        data().addStatMarket(me(), 50);
        host.line("tick 100");
        // Changes made straight to saved data show on the HUD only after the next 100-tick sync:
        // 1000 + 50 = 1050.
        assertEquals(1050, MonetaryHudOverlay.credits);
        assertEquals(50, data().getLiveMarket(me()));
    }

    @Test void s12_tooltipsShowMarketPricesTrendContractsAndCheckValue() throws Exception {
        start();
        run("/monetary admin settrend \"minecraft:iron_ingot\" 10");
        String iron = tooltip(new ItemStack(item("minecraft:iron_ingot")));
        // A +10% trend lifts iron's sell of 20 to 22 and its buy of 40 to 44.
        assertTrue(iron.contains("Market: Sell §a+22 Cr§7 | Buy §e-44 Cr §a(▲ +10%)"), iron);
        assertTrue(iron.contains("Required by contract: §fIron Delivery"), iron);
        String check = tooltip(BankCheckItem.createCheck(3000, "Treasury"));
        assertTrue(check.startsWith("Bank Check (3K Cr)\n§7Value: §63K Cr\n§7Issued by: §fTreasury"), check);
        assertTrue(tooltip(new ItemStack(ModItems.BANK_CHECK.get())).startsWith("Bank Check\n§7A blank check with no value."));
        assertTrue(tooltip(new ItemStack(ModItems.DATAPAD.get())).contains("§7Your corporate terminal"));
    }

    @Test void s13_savedDataKeepsEveryFieldAcrossARestart() {
        start();
        MonetarySavedData d = data();
        UUID u = me();
        ResourceLocation ow = new ResourceLocation("minecraft", "overworld");
        GlobalNodePos a = new GlobalNodePos(ow, new BlockPos(1, 2, 3)), b = new GlobalNodePos(ow, new BlockPos(4, 5, 6));
        GlobalNodePos c = new GlobalNodePos(ow, new BlockPos(7, 8, 9)), g = new GlobalNodePos(ow, new BlockPos(-1, 60, -2));
        d.addRP(u, 7); d.addReputation(u, 9);
        d.addStatEnergy(u, 11); d.addStatMarket(u, 12); d.addStatContracts(u, 13);
        d.setPrefersPersonalWallet(u, true);
        d.unlockTech(u, "mechanical"); d.setDivisionTier(u, "energy", 2);
        d.completeContract(u, "first_supplies"); d.recordContractDelivery(u, "iron_delivery", 280);
        d.setHoldingFounded(u, true);
        UUID binder = UUID.randomUUID();
        // The binder differs from the owner, so that both are shown to persist on their own.
        d.bindExportSeal(a, u, binder); d.bindFluidExportSeal(b, u, u); d.bindProcurementSeal(c, u, u);
        d.bindSmartGrid(g, u);
        d.getSmartGridNode(g).safetyBufferPercent = 40; d.getSmartGridNode(g).maxTransferFE = 1234; d.getSmartGridNode(g).active = false;
        d.setMarketTrends(Map.of("minecraft:coal", 15), "Saved news", 321);
        d.recordTransaction(u, "Sale", 55, 1);
        d.markCheckRedeemed("CHK-1");
        // Cloned so the comparison after the restart is made against a copy taken now, apart from
        // the live data object.
        long[] usage = d.getContractUsage(u, "iron_delivery").clone();
        host.stop();
        start();
        d = data();
        assertEquals(1000, d.getCredits(u)); assertEquals(7, d.getRP(u)); assertEquals(9, d.getReputation(u));
        assertEquals(List.of(11L, 12L, 13L), List.of(d.getStatEnergyEarned(u), d.getStatMarketEarned(u), d.getStatContractsEarned(u)));
        // The starter pad flag was never set by this test; it comes from the host's start.
        assertTrue(d.hasReceivedStarterPad(u)); assertTrue(d.prefersPersonalWallet(u));
        assertEquals(Set.of("mechanical"), d.getUnlockedTech(u));
        assertEquals(2, d.getDivisionTier(u, "energy"));
        assertEquals(Set.of("first_supplies"), d.getCompletedContracts(u));
        assertArrayEquals(usage, d.getContractUsage(u, "iron_delivery"));
        assertTrue(d.isHoldingFounded(u));
        assertEquals(u, d.getExportSeals().get(a)); assertEquals(binder, d.getSealBinder(a));
        assertEquals(u, d.getFluidExportSeals().get(b)); assertEquals(u, d.getProcurementSeals().get(c));
        MonetarySavedData.SmartGridNode node = d.getSmartGridNode(g);
        assertEquals(List.of(u, 40, 1234, false), List.of(node.owner, node.safetyBufferPercent, node.maxTransferFE, node.active));
        assertEquals(Map.of("minecraft:coal", 15), d.getMarketTrends());
        assertEquals("Saved news", d.getMarketNews()); assertEquals(321, d.getMarketTimer());
        // The saved trend is also back in the live market after loading, not only in saved data.
        assertEquals(15, MarketDatabase.get("minecraft:coal").currentTrend);
        assertEquals("Sale", d.getTransactions(u).get(0).description);
        assertTrue(d.isCheckRedeemed("CHK-1"));
    }

    @Test void s15_monetaryApiMovesCreditsReadsPricesShiftsTheMarketAndOpensTheDatapad() {
        start();
        ServerPlayer p = host.player;
        MonetaryAPI.addCredits(p, 250);
        assertTrue(MonetaryAPI.removeCredits(p, 50));
        assertFalse(MonetaryAPI.removeCredits(p, 5000));
        // 1000 + 250 − 50 = 1200; the failed removal of 5000 left the balance as it was.
        assertEquals(1200, MonetaryAPI.getCredits(p));
        assertEquals(600, MonetaryAPI.getBuyPrice("minecraft:diamond"));
        assertEquals(300, MonetaryAPI.getSellPrice("minecraft:diamond"));
        MonetaryAPI.setTrend("minecraft:diamond", -10);
        assertEquals(-10, MonetaryAPI.getTrend("minecraft:diamond"));
        // A −10% trend on diamond: 600 × 0.9 = 540.
        assertEquals(540, MonetaryAPI.getBuyPrice("minecraft:diamond"));
        MonetaryAPI.triggerMarketShift(host.server);
        assertTrue(p.messages().get(p.messages().size() - 1).startsWith("[chat] [Market News] "));
        assertNotEquals("Market Stable: Normal commodity trading across all sectors.", MonetaryAPI.getMarketNews());
        // The Datapad's live news follows the news that the shift set.
        assertEquals(MonetaryAPI.getMarketNews(), DatapadScreen.liveMarketNews);
        MonetaryAPI.openDatapad(p);
        assertInstanceOf(DatapadScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test void s16_recipePricingDerivesPricesThroughTheCommandWritesTheReportAndRevertsWhenDisabled() throws Exception {
        start();
        Ingredient iron = Ingredient.of(item("minecraft:iron_ingot"));
        // Nine iron ingots, shapeless, make one iron block; the recipe is added after the host has
        // started, so only the recompute picks it up.
        host.server.recipes().addRecipe(new ShapelessRecipe(new ResourceLocation("test", "iron_block"), new ItemStack(item("minecraft:iron_block")),
                iron, iron, iron, iron, iron, iron, iron, iron, iron));
        String told = run("/monetary prices recompute");
        assertTrue(told.startsWith("[chat] [Monetary] ricette lette 1, convertite 1"), told);
        MarketDatabase.Entry block = MarketDatabase.get("minecraft:iron_block");
        // Nine iron at 40 cost 360, and 360 × 1.15 = 414 to buy; the sell of 207 is half of that.
        assertEquals(List.of(414L, 207L), List.of(block.buyPrice, block.sellPrice));
        // The derived prices report is written under config/monetary inside the run directory.
        String report = Files.readString(run.resolve("config/monetary/derived_prices.json"));
        assertTrue(report.contains("\"minecraft:iron_block\""), report);

        MonetaryConfig.COMMON.recipePricingEnabled.set(false);
        assertEquals("[chat] [Monetary] prezzi da ricette disattivati (recipePricing.enabled=false)", run("/monetary prices recompute"));
        // Disabling the feature removes the derived entry again, since nothing else prices the
        // iron block.
        assertNull(MarketDatabase.get("minecraft:iron_block"));
    }

    @Test void s17_marketEventsShiftTrendsOnTheirInterval() throws Exception {
        start();
        MonetaryConfig.COMMON.marketShiftIntervalTicks.set(1200);
        // With a 1200-tick interval, 1199 ticks bring no news and the next single tick does.
        host.line("tick 1199");
        assertFalse(host.player.messages().stream().anyMatch(m -> m.contains("[Market News]")));
        host.line("tick 1");
        assertTrue(host.player.messages().stream().anyMatch(m -> m.startsWith("[chat] [Market News] ")), host.player.messages().toString());
        assertFalse(MarketDatabase.currentTrends().isEmpty());
    }

    @Test void marketQuotesWalkSaturationAndSalesAndPurchasesDecay() {
        start();
        MarketDatabase.Entry diamond = MarketDatabase.get("minecraft:diamond"), comparator = MarketDatabase.get("minecraft:comparator");
        // Selling 64 diamonds walks the quote down, the first 32 at 300 and the next 32 at 294;
        // buying comparators walks it up, 120 and then 122.
        assertEquals(32 * 300 + 32 * 294, MarketDatabase.quoteSell(diamond, 64).total);
        assertEquals(32 * 120 + 32 * 122, MarketDatabase.quoteBuy(comparator, 64).total);
        assertEquals(0, diamond.currentTrend, "a quote moves nothing");
        MarketDatabase.recordSale("minecraft:diamond", 70);
        MarketDatabase.recordPurchase("minecraft:comparator", 40);
        // Selling 70 diamonds moves the trend to −4 and the sell price to 288; buying 40
        // comparators moves the trend to +2 and the buy price to 122.
        assertEquals(List.of(-4, 288L), List.of(diamond.currentTrend, diamond.sellPrice));
        assertEquals(List.of(2, 122L), List.of(comparator.currentTrend, comparator.buyPrice));
        MarketDatabase.decaySalesSupply();
        assertEquals(List.of(-4, 2), List.of(diamond.currentTrend, comparator.currentTrend), "traded since the last decay: kept");
        MarketDatabase.decaySalesSupply();
        // The second decay moves each trend 2 toward zero: −4 to −2 and 2 to 0.
        assertEquals(List.of(-2, 0), List.of(diamond.currentTrend, comparator.currentTrend));
    }

    @Test void aMarketShiftSetsTrendsNewsAndTellsEveryPlayer() {
        start();
        ServerPlayer other = host.server.login("Other", 0);
        // A forced event on the raw sector, with −30 as both of its numbers and a translation key
        // for the news.
        MarketFluctuationManager.triggerShift(host.server,
                new MarketFluctuationManager.MarketEvent("Ore Glut", "raw", -30, -30, "news.monetary.market_correction"));
        assertEquals("Ore Glut: -30% (raw)", MonetaryAPI.getMarketNews());
        // The broadcast reaches the second player too, with its text resolved from the key.
        assertEquals("[chat] [Market News] Market Correction: prices in all sectors down 30%.", other.messages().get(other.messages().size() - 1));
        int coal = MarketDatabase.get("minecraft:coal").currentTrend, glass = MarketDatabase.get("minecraft:glass").currentTrend;
        assertTrue(coal >= -35 && coal <= -25, "raw: " + coal);
        // Raw items land within 5 of −30 and other sectors within 8 of zero, so the exact values
        // drawn are not fixed.
        assertTrue(glass >= -8 && glass <= 8, "other sectors: " + glass);
        assertEquals(coal, data().getMarketTrends().get("minecraft:coal"));
        assertEquals("Ore Glut: -30% (raw)", DatapadScreen.liveMarketNews);
    }

    @Test void dataPackMarketFilesAddEntriesAndTheConfigMarketOverridesAtReload() throws Exception {
        Path pack = run.resolve("saves/world/datapacks/extra/data/extra/monetary/market/x.json");
        Files.createDirectories(pack.getParent());
        // Written before start, so the data pack is read during startup.
        Files.writeString(pack, "[{\"id\":\"minecraft:emerald\",\"name\":\"Emerald\",\"buy\":200,\"sell\":100,\"category\":\"raw\"}]");
        start();
        assertEquals(200, MarketDatabase.get("minecraft:emerald").buyPrice);
        Files.writeString(run.resolve("config/monetary/market.json"),
                "{\"items\":[{\"id\":\"minecraft:diamond\",\"buy\":900,\"sell\":450,\"category\":\"raw\"}]}");
        // The config market file, written after start, takes effect on reload: diamond takes 900,
        // the data pack emerald stays, and the default coal entry goes.
        host.server.reloadResources();
        assertEquals(900, MarketDatabase.get("minecraft:diamond").buyPrice);
        assertEquals(200, MarketDatabase.get("minecraft:emerald").buyPrice);
        assertNull(MarketDatabase.get("minecraft:coal"), "the config file replaces the defaults");
    }
}
