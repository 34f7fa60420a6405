/*
 * Drives RecipePricer.compute with hand-made anchor prices and recipes and checks the snapshot it
 * returns. The cases cover derived buy prices from the cheapest recipe with a markup, anchors
 * whose sell exceeds their ingredients, profitable recipe cycles, blacklists and free fluids. The
 * first number of an anchor is used as its buy price, as the iron trace below shows.
 */
package com.elviza.economy;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RecipePricerTest {

    /**
     * Inputs come as alternating id and amount pairs, and one id string may list alternatives
     * separated by |. Each recipe gets the minecraft:crafting type and a single output with amount
     * outAmount and a third value of 1.0.
     */
    private static RecipePricer.PRecipe recipe(String id, String out, double outAmount, Object... inputs) {
        List<RecipePricer.PInput> in = new java.util.ArrayList<>();
        for (int i = 0; i < inputs.length; i += 2) {
            in.add(new RecipePricer.PInput(List.of(((String) inputs[i]).split("\\|")), ((Number) inputs[i + 1]).doubleValue()));
        }
        return new RecipePricer.PRecipe(id, "minecraft:crafting", in,
                List.of(new RecipePricer.POutput(out, outAmount, 1.0)), List.of());
    }

    private static final Map<String, RecipePricer.Anchor> METALS = Map.of(
            "minecraft:iron_ingot", new RecipePricer.Anchor(10, 5),
            "minecraft:gold_ingot", new RecipePricer.Anchor(100, 50));

    @Test
    void derivedBuyPriceComesFromTheCheapestRecipeWithMarkup() {
        RecipePricer.Snapshot s = RecipePricer.compute(METALS, List.of(
                recipe("r:block_from_iron", "x:block", 1, "minecraft:iron_ingot", 9),
                recipe("r:block_from_gold", "x:block", 1, "minecraft:gold_ingot", 1),
                recipe("r:alt", "x:plate", 2, "minecraft:iron_ingot|minecraft:gold_ingot", 1)), RecipePricer.Config.defaults());
        RecipePricer.Price block = s.derived.get("x:block");
        // Nine iron at 10 cost 90, less than one gold at 100; 90 × 1.15 = 103.5, rounded up to
        // 104.
        assertEquals(104, block.buy);                  // ceil(90 * 1.15)
        assertEquals("r:block_from_iron", block.recipe);
        assertTrue(block.sell <= 54 && block.sell > 0); // capped by the ingredients' value
        // The single input takes iron or gold; iron at 10 for two plates is 5 each, and 5 × 1.15 =
        // 5.75, rounded up to 6.
        assertEquals(6, s.derived.get("x:plate").buy);  // cheapest option, two per craft
        assertFalse(s.derived.containsKey("minecraft:iron_ingot"));
    }

    @Test
    void anchorsSellingAboveTheirIngredientsAreClampedUnlessDisabled() {
        Map<String, RecipePricer.Anchor> anchors = new java.util.HashMap<>(METALS);
        anchors.put("x:block", new RecipePricer.Anchor(300, 200));
        List<RecipePricer.PRecipe> recipes = List.of(recipe("r:block", "x:block", 1, "minecraft:iron_ingot", 9));

        RecipePricer.Snapshot clamped = RecipePricer.compute(anchors, recipes, RecipePricer.Config.defaults());
        // The anchor's sell of 200 is above the 90 its nine iron cost, so it is pulled below 90.
        assertTrue(clamped.anchorSell.get("x:block") < 90);
        assertEquals(1, clamped.anchorClamps.size());

        RecipePricer.Config off = RecipePricer.Config.defaults();
        off.clampAnchors = false;
        RecipePricer.Snapshot open = RecipePricer.compute(anchors, recipes, off);
        // With clamping off, no clamped sell is recorded, and a warning names the item instead.
        assertTrue(open.anchorSell.isEmpty());
        assertTrue(open.warnings.stream().anyMatch(w -> w.contains("x:block")));
    }

    @Test
    void profitableCyclesLeaveTheirItemsUnpriced() {
        // One a splits into two b, which join back into two a, so the pair makes value out of
        // nothing.
        RecipePricer.Snapshot s = RecipePricer.compute(Map.of("x:a", new RecipePricer.Anchor(10, 5)), List.of(
                recipe("r:split", "x:b", 2, "x:a", 1),
                recipe("r:join", "x:a", 1, "x:b", 1)), RecipePricer.Config.defaults());
        assertTrue(s.unstable.containsAll(List.of("x:a", "x:b")));
        assertFalse(s.derived.containsKey("x:b"));
        assertEquals(0L, s.sellCap.get("x:a"));
        assertTrue(s.warnings.stream().anyMatch(w -> w.contains("ciclo")));
    }

    @Test
    void blacklistedRecipesAndItemsAreNotPriced() {
        RecipePricer.Config cfg = RecipePricer.Config.defaults();
        // The blacklist takes recipe ids and item ids alike.
        cfg.blacklist.add("r:block_from_iron");
        cfg.blacklist.add("x:nugget");
        RecipePricer.Snapshot s = RecipePricer.compute(METALS, List.of(
                recipe("r:block_from_iron", "x:block", 1, "minecraft:iron_ingot", 9),
                recipe("r:block_from_gold", "x:block", 1, "minecraft:gold_ingot", 1),
                recipe("r:nugget", "x:nugget", 9, "minecraft:gold_ingot", 1)), cfg);
        // With the iron recipe skipped, gold sets the price: 100 × 1.15 = 115.
        assertEquals(115, s.derived.get("x:block").buy);
        assertFalse(s.derived.containsKey("x:nugget"));
    }

    @Test
    void freeFluidsCostNothingAndOthersNeedAPrice() {
        Map<String, RecipePricer.Anchor> dirt = Map.of("minecraft:dirt", new RecipePricer.Anchor(4, 2));
        List<RecipePricer.PRecipe> mud = List.of(recipe("r:mud", "minecraft:mud", 1, "minecraft:dirt", 1, "fluid:minecraft:water", 1));
        // Dirt at 4 plus water, a free fluid in the defaults: 4 × 1.15 = 4.6, rounded up to 5.
        assertEquals(5, RecipePricer.compute(dirt, mud, RecipePricer.Config.defaults()).derived.get("minecraft:mud").buy);

        RecipePricer.Config dry = RecipePricer.Config.defaults();
        dry.freeFluids.clear();
        // With no free fluids, water has no price, so mud cannot be priced.
        assertFalse(RecipePricer.compute(dirt, mud, dry).derived.containsKey("minecraft:mud"));
    }
}
