/*
 * Checks the JEI integration once JEI is marked loaded and a host is running. MonetaryJeiPlugin
 * must carry @JeiPlugin, be built through its no-argument constructor and register one information
 * page per item entry of the market. The iron ingot page is then matched line for line, colour
 * codes included. The host is stopped in finally even when an assertion fails.
 */
package com.elviza.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elviza.compat.jei.MonetaryJeiPlugin;
import com.elviza.example.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** M3: JEI present; it creates the @JeiPlugin class and asks it to register its pages. */
class JeiTest {
    @TempDir Path dir;

    @Test
    void everyMarketItemGetsAnInformationPageWithPricesAndContracts() throws Exception {
        // Set before the host starts, so that startup already sees JEI as present.
        ModList.setLoaded("jei");
        ExampleHost host = ExampleHost.start(dir);
        try {
            assertTrue(MonetaryJeiPlugin.class.isAnnotationPresent(JeiPlugin.class));
            IModPlugin plugin = MonetaryJeiPlugin.class.getDeclaredConstructor().newInstance();
            IRecipeRegistration registration = IRecipeRegistration.create();
            plugin.registerRecipes(registration);

            List<IRecipeRegistration.IngredientInfo> pages = registration.getIngredientInfo();
            // the bundled market: 16 entries, of which 2 are fluids (no item page)
            assertEquals(14, pages.size());
            // Finds the iron page by the registry key of its stack's item; the cast assumes item
            // pages, and orElseThrow fails the test if no page matches.
            IRecipeRegistration.IngredientInfo iron = pages.stream()
                    .filter(p -> "minecraft:iron_ingot".equals(ForgeRegistries.ITEMS.getKey(((ItemStack) p.ingredient()).m_41720_()).toString()))
                    .findFirst().orElseThrow();
            assertEquals(VanillaTypes.ITEM_STACK, iron.type());
            // Sell 20 and buy 40 are iron's bundled prices; getString keeps the § formatting
            // codes, so they are part of the match.
            assertEquals(List.of("§6=== Monetary Market Commodity ===", "§7Category: §fraw",
                    "§7Market / Export Value: §a+20 Cr", "§7Market Catalog Buy: §e-40 Cr",
                    "§dRequired in Contract: §fIron Delivery §7(x8)"),
                    iron.lines().stream().map(Component::getString).toList());
        } finally {
            host.stop();
        }
    }
}
