/*
 * Exercises the four seal items and the datapad against HostBlocks entities placed in the running
 * host's overworld. A right-click with a seal binds or unbinds the block, recorded in
 * MonetarySavedData under the clicking account. seconds() then advances server ticks, during which
 * bound seals pull stock through the block's capability and credit the owner. Tests set division
 * tiers, holding status and data-pack prices before acting, then check both what stays in the
 * block and the resulting credits, RP and reputation, with the sums worked out in comments.
 */
package com.elviza.world;

import com.elviza.client.gui.SmartGridScreen;
import com.elviza.core.ModItems;
import com.elviza.data.GlobalNodePos;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetarySavedData;
import com.elviza.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The world jobs W1–W6: seals bound by right-clicks on the host's block entities, sales on server ticks. */
class SealsTest {
    /** A modded item whose name can't be computed: selling it fails after the items were taken out. */
    static final Item FAULTY = new Item(new Item.Properties()) {
        // The exception is what aFailedSaleIsPutBackIntoTheContainer relies on; only that test
        // prices the item, through a data pack.
        @Override public Component m_7626_(ItemStack stack) { throw new IllegalStateException("broken name"); }
    };
    static { ForgeRegistries.ITEMS.register(new ResourceLocation("test", "faulty_gadget"), FAULTY); }

    /**
     * Also the folder dataPack writes under, before the host starts.
     */
    @TempDir Path run;
    ExampleHost host;
    /**
     * Starts at x 2 and grows on each place, so no two block entities in a test share a position.
     */
    int nextX = 2;

    @AfterEach void stop() { if (host != null) host.stop(); }

    static Item item(String id) { return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", id)); }
    static ItemStack stack(String id, int n) { return new ItemStack(item(id), n); }
    /**
     * Positions built this way are the keys of the saved seal maps.
     */
    static GlobalNodePos at(BlockPos pos) { return new GlobalNodePos(Level.OVERWORLD.m_135782_(), pos); }

    ServerLevel level() { return host.server.m_129783_(); }
    MonetarySavedData data() { return MonetarySavedData.get(level()); }
    UUID acc() { return host.player.m_20148_(); }
    /**
     * 20 ticks per second, e.g. seconds(2) sends tick 40.
     */
    void seconds(int n) throws Exception { host.line("tick " + 20 * n); }

    /** Places a block entity at the next free position. */
    BlockPos place(BlockEntity be) {
        // Every block sits on one row at y 64, z 0.
        BlockPos pos = new BlockPos(nextX++, 64, 0);
        level().setBlockEntity(pos, be);
        return pos;
    }

    /** Right-clicks the block's top face with the item in the main hand; what the player was told. */
    static String click(ServerPlayer p, Item held, BlockPos pos) {
        // Clears first so the joined text holds only what this click produced; several messages
        // come back separated by newlines.
        p.clearMessages();
        // Replaces whatever was held with one new stack of the given item.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(held));
        p.useItemOn(pos, Direction.UP);
        return String.join("\n", p.messages());
    }

    String click(Item held, BlockPos pos) { return click(host.player, held, pos); }

    /** Binds the seal to new blocks until the account limit refuses it; the refusal. */
    String bindUntilRefused(Item seal, Supplier<BlockEntity> block) {
        // Stops after 30 attempts, more than any limit checked here, and then returns "never
        // refused", so the assertion fails showing that text.
        for (int i = 0; i < 30; i++) {
            String told = click(seal, place(block.get()));
            // Matches on the word limit, so any other reply, such as a bind confirmation, keeps
            // the loop going.
            if (told.contains("limit")) return told;
        }
        return "never refused";
    }

    void dataPack(String file, String json) throws Exception {
        // The path lies under the world's datapacks folder, so the file must be written before
        // ExampleHost.start to be loaded.
        Path p = run.resolve("saves/world/datapacks/test/data/test/monetary/market").resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, json);
    }

    static HostBlocks.Tank water(int mb) { return new HostBlocks.Tank(new FluidStack(Fluids.WATER, mb)); }

    // ---- one test per job ----

    @Test
    void exportSealBindsAContainerSellsItsItemsEverySecondAndTheOwnerUnbindsIt() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.Chest chest = new HostBlocks.Chest(27, stack("diamond", 64), stack("diamond", 10));
        BlockPos pos = place(chest);
        assertEquals("[chat] Export Seal bound: items in this container will be sold automatically.", click(ModItems.EXPORT_SEAL.get(), pos));
        seconds(1);
        // One second takes 64 of the 74 diamonds, leaving 10.
        assertEquals(10, chest.count(item("diamond")));                  // 64 items a second
        // 19008 Cr for 64 diamonds, which is 297 each.
        assertEquals(1000 + 19008, data().getCredits(acc()));
        // The account had no transactions before, so index 0 is this sale.
        assertEquals("Export: 64x Diamond", data().getTransactions(acc()).get(0).description);
        seconds(1);
        // The remaining 10 go in the second second.
        assertEquals(0, chest.count(item("diamond")));
        assertEquals("[chat] Export Seal removed.", click(ModItems.EXPORT_SEAL.get(), pos));
        // Removing the seal leaves the saved export map empty.
        assertTrue(data().getExportSeals().isEmpty());
    }

    @Test
    void fluidExportSealBindsATankAndSellsWholeBucketsEverySecond() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.Tank tank = water(5500);
        BlockPos pos = place(tank);
        assertEquals("[chat] Fluid Export Seal bound: fluids in this tank will be sold automatically.", click(ModItems.FLUID_EXPORT_SEAL.get(), pos));
        seconds(1);
        assertEquals(1500, tank.fluid.getAmount());                      // 4 buckets a second, at "fluid:minecraft:water"
        // 4 buckets at 2 Cr each: 1000 + 8.
        assertEquals(1008, data().getCredits(acc()));
        seconds(2);
        // Over the next two seconds only one more bucket sells, from 1500 to 500 mB, for 2 Cr,
        // giving 1010.
        assertEquals(500, tank.fluid.getAmount());                       // less than a bucket stays
        assertEquals(1010, data().getCredits(acc()));
    }

    @Test
    void powerGridSealBindsOpensTheSmartGridScreenSellsEnergyAndSneakUseUnbinds() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.EnergyCell cell = new HostBlocks.EnergyCell(1_000_000, 1_000_000);
        BlockPos pos = place(cell);
        assertEquals("[chat] Smart Grid node connected: energy above the safety buffer will be sold for credits.", click(ModItems.POWER_GRID_SEAL.get(), pos));
        // Binding also opens the SmartGridScreen on the client.
        assertInstanceOf(SmartGridScreen.class, Minecraft.m_91087_().f_91080_);
        seconds(1);
        assertEquals(800_000, cell.stored);                              // at most 200k FE a second
        assertEquals(1000 + 750, data().getCredits(acc()));              // 100k FE at 200 FE/Cr, 100k at 400
        // With sneak held, the same seal disconnects the node instead of configuring it.
        host.player.setShiftKeyDown(true);
        assertEquals("[chat] Smart Grid node disconnected.", click(ModItems.POWER_GRID_SEAL.get(), pos));
        // After disconnecting, a further second takes nothing from the cell.
        seconds(1);
        assertEquals(800_000, cell.stored);
        assertTrue(data().getSmartGridNodes().isEmpty());
    }

    @Test
    void procurementSealFulfilsContractsFromItsContainer() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.Chest chest = new HostBlocks.Chest(27);
        BlockPos pos = place(chest);
        assertEquals("[chat] Procurement Seal bound: contracts will be fulfilled automatically from this container.", click(ModItems.PROCUREMENT_SEAL.get(), pos));
        // The stock goes in after binding, so the seal reads the chest when the ticks run, not
        // when it is bound.
        chest.slots[0] = stack("cobblestone", 32);
        chest.slots[1] = stack("oak_log", 10);
        seconds(1);
        assertEquals(0, chest.count(item("cobblestone")));               // "First Supplies": 32 cobblestone, 8 logs
        assertEquals(2, chest.count(item("oak_log")));
        // The contract pays 150 Cr, 40 RP and 5 reputation on top of the starting balance.
        assertEquals(1150, data().getCredits(acc()));
        assertEquals(40, data().getRP(acc()));
        assertEquals(5, data().getReputation(acc()));
        assertTrue(data().hasCompletedContract(acc(), "first_supplies"));
    }

    @Test
    void datapadShowsTheStatusOfBoundBlocksAndSaysWhenNoneIsBound() throws Exception {
        host = ExampleHost.start(run);
        // A 0 mB tank and 0 FE cells are enough here, since the datapad reports each seal's
        // settings and not the block's content.
        BlockPos export = place(new HostBlocks.Chest(9)), fluid = place(water(0)), procurement = place(new HostBlocks.Chest(9));
        BlockPos grid = place(new HostBlocks.EnergyCell(0, 1000)), none = place(new HostBlocks.Chest(9));
        click(ModItems.EXPORT_SEAL.get(), export);
        click(ModItems.FLUID_EXPORT_SEAL.get(), fluid);
        click(ModItems.PROCUREMENT_SEAL.get(), procurement);
        click(ModItems.POWER_GRID_SEAL.get(), grid);
        Item pad = ModItems.DATAPAD.get();
        assertEquals("[actionbar] Export Seal: sells up to 64 items/s", click(pad, export));
        assertEquals("[actionbar] Fluid Export Seal: sells up to 4 buckets/s", click(pad, fluid));
        assertEquals("[actionbar] Procurement Seal: fulfils up to 8 contracts/s", click(pad, procurement));
        assertEquals("[actionbar] Smart Grid node: buffer 25%, max 200K FE/s, active", click(pad, grid));
        // Sneaking does not change the reply for an unbound block.
        host.player.setShiftKeyDown(true);
        assertEquals("[actionbar] No Monetary seal is bound to this block.", click(pad, none));
    }

    @Test
    void breakingABoundBlockUnbindsItsSeal() throws Exception {
        host = ExampleHost.start(run);
        BlockPos export = place(new HostBlocks.Chest(9)), fluid = place(water(0)), procurement = place(new HostBlocks.Chest(9));
        BlockPos grid = place(new HostBlocks.EnergyCell(0, 1000));
        click(ModItems.EXPORT_SEAL.get(), export);
        click(ModItems.FLUID_EXPORT_SEAL.get(), fluid);
        click(ModItems.PROCUREMENT_SEAL.get(), procurement);
        click(ModItems.POWER_GRID_SEAL.get(), grid);
        // breakBlock must report success for each block; all four saved maps must then be empty.
        for (BlockPos pos : new BlockPos[] { export, fluid, procurement, grid }) assertTrue(host.player.breakBlock(pos));
        assertTrue(data().getExportSeals().isEmpty());
        assertTrue(data().getFluidExportSeals().isEmpty());
        assertTrue(data().getProcurementSeals().isEmpty());
        assertTrue(data().getSmartGridNodes().isEmpty());
    }

    // ---- the rules behind them ----

    @Test
    void sealLimitsAreRaisedByTheDivisionTierAndTheHolding() throws Exception {
        host = ExampleHost.start(run);
        // Base limits: four each for item, fluid and procurement seals, three for grid nodes.
        assertEquals("[chat] Export Seal limit reached (4/4).", bindUntilRefused(ModItems.EXPORT_SEAL.get(), () -> new HostBlocks.Chest(9)));
        assertEquals("[chat] Fluid Export Seal limit reached (4/4).", bindUntilRefused(ModItems.FLUID_EXPORT_SEAL.get(), () -> water(0)));
        assertEquals("[chat] Procurement Seal limit reached (4/4).", bindUntilRefused(ModItems.PROCUREMENT_SEAL.get(), () -> new HostBlocks.Chest(9)));
        assertEquals("[chat] Smart Grid node limit reached (3/3).", bindUntilRefused(ModItems.POWER_GRID_SEAL.get(), () -> new HostBlocks.EnergyCell(0, 1000)));
        // Tier 1 in four divisions plus a founded holding raise the limits to 12 and 10; the seals
        // bound in the first round still count toward them.
        for (String division : new String[] { "logistics", "manufacturing", "research", "energy" }) data().setDivisionTier(acc(), division, 1);
        data().setHoldingFounded(acc(), true);
        assertEquals("[chat] Export Seal limit reached (12/12).", bindUntilRefused(ModItems.EXPORT_SEAL.get(), () -> new HostBlocks.Chest(9)));
        assertEquals("[chat] Fluid Export Seal limit reached (12/12).", bindUntilRefused(ModItems.FLUID_EXPORT_SEAL.get(), () -> water(0)));
        assertEquals("[chat] Procurement Seal limit reached (12/12).", bindUntilRefused(ModItems.PROCUREMENT_SEAL.get(), () -> new HostBlocks.Chest(9)));
        assertEquals("[chat] Smart Grid node limit reached (10/10).", bindUntilRefused(ModItems.POWER_GRID_SEAL.get(), () -> new HostBlocks.EnergyCell(0, 1000)));
    }

    @Test
    void anotherPlayerIsRefusedTheOwnersSealsWhileAnOperatorMayRemoveTheirs() throws Exception {
        host = ExampleHost.start(run);
        ServerPlayer other = host.server.login("Other", 0);
        BlockPos export = place(new HostBlocks.Chest(9)), fluid = place(water(0)), procurement = place(new HostBlocks.Chest(9));
        BlockPos grid = place(new HostBlocks.EnergyCell(0, 1000));
        click(ModItems.EXPORT_SEAL.get(), export);
        click(ModItems.FLUID_EXPORT_SEAL.get(), fluid);
        click(ModItems.PROCUREMENT_SEAL.get(), procurement);
        click(ModItems.POWER_GRID_SEAL.get(), grid);
        // One refusal text serves the three seals; the grid seal has its own texts for configuring
        // and, when sneaking, for disconnecting.
        String refused = "[chat] You are not authorized to remove this seal.";
        assertEquals(refused, click(other, ModItems.EXPORT_SEAL.get(), export));
        assertEquals(refused, click(other, ModItems.FLUID_EXPORT_SEAL.get(), fluid));
        assertEquals(refused, click(other, ModItems.PROCUREMENT_SEAL.get(), procurement));
        assertEquals("[chat] You are not authorized to configure this Smart Grid node.", click(other, ModItems.POWER_GRID_SEAL.get(), grid));
        other.setShiftKeyDown(true);
        assertEquals("[chat] You are not authorized to disconnect this Smart Grid node.", click(other, ModItems.POWER_GRID_SEAL.get(), grid));
        // Every seal still belongs to the first player after the refused clicks.
        assertEquals(acc(), data().getExportSeals().get(at(export)));
        assertEquals(acc(), data().getFluidExportSeals().get(at(fluid)));
        assertEquals(acc(), data().getProcurementSeals().get(at(procurement)));
        assertEquals(acc(), data().getSmartGridNode(at(grid)).owner);
        other.setShiftKeyDown(false);
        BlockPos theirs = place(new HostBlocks.Chest(9));
        click(other, ModItems.EXPORT_SEAL.get(), theirs);
        assertEquals(other.m_20148_(), data().getExportSeals().get(at(theirs)));
        assertEquals("[chat] Export Seal removed.", click(ModItems.EXPORT_SEAL.get(), theirs));   // "Player" is an operator
        // A grid seal on a chest, which answers no ENERGY capability, is refused.
        assertEquals("[chat] This block has no energy storage to connect.", click(ModItems.POWER_GRID_SEAL.get(), place(new HostBlocks.Chest(9))));
    }

    @Test
    void exportLeavesUnpricedDamageableAndBlockDataItemsInTheContainer() throws Exception {
        // Only this data pack prices the iron pickaxe: buy 100, sell 50.
        dataPack("tools.json", "{\"market\":[{\"id\":\"minecraft:iron_pickaxe\",\"buy\":100,\"sell\":50}]}");
        host = ExampleHost.start(run);
        assertEquals(50, MarketDatabase.get("minecraft:iron_pickaxe").sellPrice);
        ItemStack damaged = stack("iron_pickaxe", 1);
        damaged.setDamageValue(10);
        ItemStack withData = stack("cobblestone", 5);
        // The block-entity tag is what sets this cobblestone apart from sellable stock.
        withData.m_41784_().m_128365_("BlockEntityTag", new CompoundTag());
        // Five stacks: a damaged pickaxe, an intact pickaxe, unpriced dirt, tagged cobblestone and
        // one diamond.
        HostBlocks.Chest chest = new HostBlocks.Chest(9, damaged, stack("iron_pickaxe", 1), stack("dirt", 5), withData, stack("diamond", 1));
        click(ModItems.EXPORT_SEAL.get(), place(chest));
        seconds(1);
        assertEquals(0, chest.count(item("diamond")));
        // Both pickaxes stay, so a damageable item is kept even when undamaged and priced.
        assertEquals(2, chest.count(item("iron_pickaxe")));
        assertEquals(5, chest.count(item("dirt")));
        assertEquals(5, chest.count(item("cobblestone")));
        // Only the diamond sells: 1000 + 300.
        assertEquals(1300, data().getCredits(acc()));
    }

    @Test
    void salesEarnTheDivisionAndHoldingBonusesAndTheLogisticsRate() throws Exception {
        host = ExampleHost.start(run);
        data().setDivisionTier(acc(), "logistics", 1);       // +16 items/s, +2%
        data().setDivisionTier(acc(), "mining", 2);          // raw items +10%
        data().setDivisionTier(acc(), "manufacturing", 2);   // fluids +10%
        data().setHoldingFounded(acc(), true);               // +5%
        HostBlocks.Chest chest = new HostBlocks.Chest(9, stack("iron_ingot", 64), stack("iron_ingot", 36));
        click(ModItems.EXPORT_SEAL.get(), place(chest));
        seconds(1);
        // 100 ingots, 80 a second with the logistics bonus, leave 20.
        assertEquals(20, chest.count(item("iron_ingot")));
        // 64 × 20 = 1280, × 1.17 = 1497.6, rounded up to 1498; 16 × 20 = 320, × 1.17 = 374.4,
        // rounded up to 375, so each stack is paid and rounded on its own.
        assertEquals(1000 + 1498 + 375, data().getCredits(acc()));   // 64 and 16 ingots at 20 Cr, each +17% rounded up
        long before = data().getCredits(acc());
        // The chest is emptied so it sells nothing during the fluid second.
        chest.slots[0] = ItemStack.f_41583_; chest.slots[1] = ItemStack.f_41583_;
        click(ModItems.FLUID_EXPORT_SEAL.get(), place(water(4000)));
        seconds(1);
        // 8 × 1.15 = 9.2, rounded up to 10.
        assertEquals(before + 10, data().getCredits(acc()));    // 4 buckets at 2, +15%, rounded up
    }

    @Test
    void exportPaysOnlyForTheItemsTheContainerHandsOut() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.Chest chest = new HostBlocks.Chest(9, stack("diamond", 10));
        chest.handler = new InvWrapper(chest) {                  // hands out at most 4 at a time
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return super.extractItem(slot, Math.min(amount, 4), simulate);
            }
        };
        click(ModItems.EXPORT_SEAL.get(), place(chest));
        seconds(1);
        // Only one extraction of 4 happens in the second, leaving 6 of the 10 diamonds.
        assertEquals(6, chest.count(item("diamond")));
        assertEquals(1000 + 4 * 300, data().getCredits(acc()));   // 4 diamonds at 300 Cr
        assertEquals("Export: 4x Diamond", data().getTransactions(acc()).get(0).description);
    }

    @Test
    void aFailedSaleIsPutBackIntoTheContainer() throws Exception {
        dataPack("gadget.json", "{\"market\":[{\"id\":\"test:faulty_gadget\",\"buy\":20,\"sell\":10}]}");
        host = ExampleHost.start(run);
        HostBlocks.Chest chest = new HostBlocks.Chest(9, new ItemStack(FAULTY, 7));
        click(ModItems.EXPORT_SEAL.get(), place(chest));
        seconds(1);
        // All 7 return to the chest and no transaction is written, so the failed sale leaves no
        // trace in the account.
        assertEquals(7, chest.count(FAULTY));
        assertTrue(data().getTransactions(acc()).isEmpty());
    }

    @Test
    void fluidRemainderUnderABucketGoesBackIntoTheTank() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.Tank tank = new HostBlocks.Tank(new FluidStack(Fluids.WATER, 2500)) {
            @Override public FluidStack drain(FluidStack resource, FluidAction action) {   // empties all at once
                FluidStack all = fluid;
                if (action == FluidAction.EXECUTE) fluid = FluidStack.EMPTY;
                return all;
            }
        };
        click(ModItems.FLUID_EXPORT_SEAL.get(), place(tank));
        seconds(1);
        // The 2500 mB drained at once sell as 2 buckets for 4 Cr, and the 500 mB left over are
        // filled back into the tank.
        assertEquals(500, tank.fluid.getAmount());
        assertEquals(1004, data().getCredits(acc()));
    }

    @Test
    void smartGridKeepsTheSafetyBufferAndPaysLessInHigherTiers() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.EnergyCell cell = new HostBlocks.EnergyCell(4_000_000, 4_000_000);
        BlockPos pos = place(cell);
        click(ModItems.POWER_GRID_SEAL.get(), pos);
        // The saved node is changed in place, raising its transfer cap to 1M FE a second.
        data().getSmartGridNode(at(pos)).maxTransferFE = 1_000_000;
        seconds(1);   // 100k FE at 200 FE/Cr, 300k (up to 400k) at 400, 600k at 1000
        // 500 + 750 + 600 = 1850 Cr for 1M FE, bringing 1000 to 2850, while the cell drops from 4M
        // to 3M.
        assertEquals(1000 + 500 + 750 + 600, data().getCredits(acc()));
        data().setDivisionTier(acc(), "energy", 1);          // first tier up to 200k, second up to 800k
        seconds(1);
        // The wider tiers pay 200k/200 = 1000, 600k/400 = 1500 and 200k/1000 = 200, together 2700,
        // and the cell drops to 2M.
        assertEquals(2850 + 1000 + 1500 + 200, data().getCredits(acc()));
        seconds(2);   // down to the 25% buffer, then nothing
        // The third second sells 1M more for 2700 and reaches 1M FE, which is 25% of the 4M
        // capacity; the fourth sells nothing.
        assertEquals(1_000_000, cell.stored);
        // 5550 + 2700 = 8250.
        assertEquals(5550 + 2700, data().getCredits(acc()));
    }

    @Test
    void procurementReservesAcrossSlotsAndPutsBackOnAShortExtraction() throws Exception {
        host = ExampleHost.start(run);
        HostBlocks.Chest shortChest = new HostBlocks.Chest(9, stack("iron_ingot", 3), stack("iron_ingot", 5));
        shortChest.handler = new InvWrapper(shortChest) {       // hands out at most 4 at a time
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // A simulated extraction promises the full amount, but a real one gives at most 4,
                // so the seal's check and its actual extraction disagree.
                return super.extractItem(slot, simulate ? amount : Math.min(amount, 4), simulate);
            }
        };
        click(ModItems.PROCUREMENT_SEAL.get(), place(shortChest));
        seconds(1);
        // Iron Delivery needs 8: slot 0 yields 3 but slot 1 yields only 4 of 5, so every ingot
        // taken is put back and nothing is paid.
        assertEquals(3, shortChest.slots[0].m_41613_());
        assertEquals(5, shortChest.slots[1].m_41613_());
        assertEquals(1000, data().getCredits(acc()));
        // The dirt between the two ingot stacks is skipped, and 3 + 5 from slots 0 and 2 make up
        // the 8.
        HostBlocks.Chest chest = new HostBlocks.Chest(9, stack("iron_ingot", 3), stack("dirt", 1), stack("iron_ingot", 5));
        click(ModItems.PROCUREMENT_SEAL.get(), place(chest));  // "Iron Delivery": 8 iron ingots
        // No tick runs after this bind, yet the ingots are gone and the 280 Cr reward is in: 1000
        // + 280.
        assertEquals(0, chest.count(item("iron_ingot")));
        assertEquals(1, chest.count(item("dirt")));
        assertEquals(1280, data().getCredits(acc()));
    }
}
