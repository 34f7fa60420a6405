/*
 * Runs with "ae2" marked as loaded and checks the Market ME drive: bound by using it in hand, it
 * acts as an AE2 storage cell. The cell lists what the bound player's credits can buy and, on
 * extraction, charges for it only when the action is MODULATE. The drive's tooltip changes with
 * whether it is bound and whether AE2 is present. The last test checks that MonetaryMarketBridge
 * rereads its JSON file, with the reload timer reset by reflection before each call.
 */
package com.elviza.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elviza.compat.ae2.MonetaryMarketBridge;

import com.elviza.core.ModItems;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M2: AE2 present; the Market ME drive as an ME storage cell. */
class Ae2Test {
    /**
     * At 40 Cr each, a balance of 1000 Cr affords 25.
     */
    static final AEItemKey IRON = AEItemKey.of(item("minecraft:iron_ingot"));     // buy 40 Cr
    /**
     * At 600 Cr each, 1000 Cr affords 1.
     */
    static final AEItemKey DIAMOND = AEItemKey.of(item("minecraft:diamond"));     // buy 600 Cr

    @TempDir Path dir;
    ExampleHost host;

    @BeforeAll
    static void ae2IsPresent() {
        // Marked before any host starts, so the mod sees AE2 from loading on.
        ModList.setLoaded("ae2");
    }

    @BeforeEach
    void start() {
        host = ExampleHost.start(dir);
    }

    @AfterEach
    void stop() {
        // Marked again because a test clears the list with setLoaded(), and later tests need AE2
        // present.
        ModList.setLoaded("ae2");
        host.stop();
    }

    private static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    private long credits() {
        return MonetarySavedData.get(host.server.m_129783_()).getCredits(host.player.m_20148_());
    }

    /** Binds a drive by using it, as the player does, and gives it back. */
    private ItemStack boundDrive() throws Exception {
        host.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MARKET_ME_DRIVE.get()));
        // The "use" line makes the player use the main hand item, which binds the drive; what
        // m_21205_() returns afterwards is taken as that bound drive.
        host.line("use");
        return host.player.m_21205_();
    }

    private List<String> tooltip(ItemStack drive) {
        // Keeps only the second tooltip line, giving a list of at most one string.
        return drive.m_41651_(host.player, TooltipFlag.NORMAL).stream().skip(1).limit(1).map(Component::getString).toList();
    }

    @Test
    void theBoundDriveListsWhatTheBalanceAffordsAndBuysOnExtraction() throws Exception {
        ItemStack drive = boundDrive();
        assertEquals("[chat] Market drive bound to Player (1K Cr)", host.player.messages().get(host.player.messages().size() - 1));

        StorageCell cell = StorageCells.getCellInventory(drive, null);   // as an ME drive asks for it
        KeyCounter listed = new KeyCounter();
        cell.getAvailableStacks(listed);
        assertEquals(25, listed.get(IRON));
        assertEquals(1, listed.get(DIAMOND));

        assertEquals(10, cell.extract(IRON, 10, Actionable.MODULATE, IActionSource.ofPlayer(host.player)));
        // 10 iron at 40 Cr cost 400, leaving 600.
        assertEquals(600, credits());
    }

    @Test
    void extractionYieldsOnlyTheAffordableQuantityAndChargesOnlyWhenModulating() throws Exception {
        StorageCell cell = StorageCells.getCellInventory(boundDrive(), null);
        IActionSource me = IActionSource.ofPlayer(host.player);
        assertEquals(25, cell.extract(IRON, 64, Actionable.SIMULATE, me));
        // Simulating gives the capped amount without charging.
        assertEquals(1000, credits());
        assertEquals(25, cell.extract(IRON, 64, Actionable.MODULATE, me));
        // Extracting the 25 affordable ingots takes all 1000 Cr.
        assertEquals(0, credits());
        assertEquals(0, cell.extract(IRON, 1, Actionable.MODULATE, me));
        // With the balance at 0, nothing is available even in a simulation.
        assertEquals(0, cell.extract(DIAMOND, 1, Actionable.SIMULATE, IActionSource.ofPlayer(null)));
    }

    @Test
    void theDriveTooltipShowsUnboundBoundAndWithoutAe2() throws Exception {
        assertEquals(List.of("Unbound: right-click to bind it to your account"), tooltip(new ItemStack(ModItems.MARKET_ME_DRIVE.get())));
        ItemStack drive = boundDrive();
        assertEquals(List.of("Bound to: Player"), tooltip(drive));
        // Called with no ids it clears the list, so the drive reports AE2 as missing.
        ModList.setLoaded();
        assertEquals(List.of("Requires Applied Energistics 2"), tooltip(drive));
    }

    /** Lets the bridge's next call reread its file, as it does three seconds on. */
    private static void reloadDue() throws Exception {
        // Setting the static lastLoadTime to 0 makes the next bridge call reread its file.
        java.lang.reflect.Field last = MonetaryMarketBridge.class.getDeclaredField("lastLoadTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    @Test
    void theMarketBridgeKeepsADeductionUntilItsFileChanges() throws Exception {
        reloadDue();
        // Without a file the default team lists items at market prices.
        assertTrue(MonetaryMarketBridge.getTeamMarket("defaults").itemsByKey.containsKey(DIAMOND));   // no file: the market's prices
        // The bridge's file sits in the run folder's config directory.
        Path file = dir.resolve("config/monetary/ae_market.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"teams\":{\"crew\":{\"credits\":1000,\"items\":{\"minecraft:diamond\":600}}}}");
        reloadDue();
        assertEquals(1000, MonetaryMarketBridge.getTeamCredits("crew"));
        assertTrue(MonetaryMarketBridge.deductAndQueue("crew", 600, "minecraft:diamond", 1));
        reloadDue();
        // The file is unchanged, so the reread keeps the deduction: 1000 - 600 = 400.
        assertEquals(400, MonetaryMarketBridge.getTeamCredits("crew"));
        Files.writeString(file, "{\"teams\":{\"crew\":{\"credits\":900}}}");
        // Moves the modification time five seconds ahead so the bridge sees the file as changed;
        // its credits of 900 then replace the 400.
        Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
        reloadDue();
        assertEquals(900, MonetaryMarketBridge.getTeamCredits("crew"));
    }
}
