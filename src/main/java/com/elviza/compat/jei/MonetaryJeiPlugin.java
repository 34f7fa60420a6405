/*
 * Adds a JEI information page for each market database item, built once when JEI registers
 * recipes. Each entry must resolve to a registered item: null entries, fluid ids, ids that give no
 * ResourceLocation, and items that are null or equal Items.f_41852_ are skipped. The page lists
 * the category, any positive sell and buy prices, and every contract line that names the item,
 * either by exact id or through ProcurementManager.matches.
 */
package com.elviza.compat.jei;

import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;
import com.elviza.logistics.ProcurementManager;
import com.elviza.util.MonetaryFormat;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

@JeiPlugin
public class MonetaryJeiPlugin implements IModPlugin {

    public static final ResourceLocation UID = new ResourceLocation("monetary", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Scan all items in Market Database and add JEI metadata (Buy price, Sell price, and contract statuses)
        for (MarketDatabase.Entry entry : MarketDatabase.getAll()) {
            // Entries with a fluid: prefix get no page here, since only item stacks are registered
            // below.
            if (entry == null || entry.itemId == null || entry.itemId.startsWith("fluid:")) continue;

            ResourceLocation itemRL = ResourceLocation.m_135820_(entry.itemId);
            if (itemRL == null) continue;

            Item item = ForgeRegistries.ITEMS.getValue(itemRL);
            if (item == null || item == Items.f_41852_) continue;

            // Compile dynamic tooltip details for the commodity
            List<Component> tooltips = new ArrayList<>();
            tooltips.add(Component.m_237113_("§6=== Monetary Market Commodity ==="));
            tooltips.add(Component.m_237113_("§7Category: §f" + entry.category));

            // Buy and Sell Info
            if (entry.sellPrice > 0) {
                tooltips.add(Component.m_237113_("§7Market / Export Value: §a+" + MonetaryFormat.formatCompact(entry.sellPrice) + " Cr"));
            }
            if (entry.buyPrice > 0) {
                tooltips.add(Component.m_237113_("§7Market Catalog Buy: §e-" + MonetaryFormat.formatCompact(entry.buyPrice) + " Cr"));
            }

            // Built once per entry and reused for every contract line checked below.
            ItemStack candidate = new ItemStack(item);
            // Check which Contracts/Procurement Orders require this item!
            for (MonetaryDatabase.Contract contract : MonetaryDatabase.CONTRACTS) {
                for (MonetaryDatabase.ContractLine line : contract.lines) {
                    // Each line adds at most one tooltip row, but one contract can add several
                    // rows when several of its lines match the item.
                    if (entry.itemId.equals(line.item) || ProcurementManager.matches(candidate, line.item)) {
                        // Contracts without a name fall back to their id.
                        tooltips.add(Component.m_237113_("§dRequired in Contract: §f" + (contract.name != null ? contract.name : contract.id) + " §7(x" + line.count + ")"));
                    }
                }
            }

            // Register the info page for this item in JEI
            registration.addIngredientInfo(new ItemStack(item), VanillaTypes.ITEM_STACK, tooltips.toArray(new Component[0]));
        }
    }
}
