/*
 * Builds two Forge config specs: a common one for economy rates, per-account limits and
 * recipe-derived pricing, and a client one for HUD placement. Each spec is built in a static
 * initializer from a builder that runs the matching nested constructor. The static getters read
 * the live values and catch the IllegalStateException that a Forge config value throws before its
 * spec is loaded. In that case they return hard-coded fallbacks equal to the defined defaults.
 * pricerConfig copies the whole recipe-pricing section into a RecipePricer.Config.
 */
package com.elviza.config;

import com.elviza.economy.RecipeExtractor;
import com.elviza.economy.RecipePricer;
import com.elviza.market.MarketFluctuationManager;

import java.util.List;
import java.util.TreeSet;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class MonetaryConfig {

    public static final ForgeConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        // configure(Common::new) runs the Common constructor against a fresh builder, so each
        // value defined there is attached to the resulting spec. The pair returns both the
        // populated Common instance (left) and the built spec (right).
        final Pair<Common, ForgeConfigSpec> commonPair = new ForgeConfigSpec.Builder().configure(Common::new);
        COMMON_SPEC = commonPair.getRight();
        COMMON = commonPair.getLeft();
    }

    /**
     * Values are split into an "economy" section and a "recipePricing" section. Each push must be
     * closed by a pop before the next section, or later keys would nest under the wrong path.
     */
    public static class Common {
        public final ForgeConfigSpec.IntValue fePerCredit;
        public final ForgeConfigSpec.IntValue maxItemsPerSec;
        public final ForgeConfigSpec.IntValue maxContractsPerSec;
        public final ForgeConfigSpec.IntValue maxFluidBucketsPerSec;
        public final ForgeConfigSpec.IntValue marketShiftIntervalTicks;
        public final ForgeConfigSpec.BooleanValue supplyDemandEnabled;

        // Account system limits
        public final ForgeConfigSpec.IntValue baseSmartGridNodesPerAccount;
        public final ForgeConfigSpec.IntValue baseExportSealsPerAccount;
        public final ForgeConfigSpec.IntValue baseProcurementSealsPerAccount;
        public final ForgeConfigSpec.IntValue baseFluidExportSealsPerAccount;

        // Recipe pricing pipeline
        public final ForgeConfigSpec.BooleanValue recipePricingEnabled;
        public final ForgeConfigSpec.DoubleValue markup;
        public final ForgeConfigSpec.DoubleValue sellRatio;
        public final ForgeConfigSpec.DoubleValue trendHeadroom;
        public final ForgeConfigSpec.BooleanValue clampAnchors;
        /**
         * These list values are validated only element by element as String instances; no check is
         * made that an entry names a real fluid, item or recipe type.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> freeFluids;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> recipeTypes;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> blacklist;
        public final ForgeConfigSpec.IntValue maxPasses;
        public final ForgeConfigSpec.IntValue maxDerived;
        public final ForgeConfigSpec.ConfigValue<String> derivedCategory;

        public Common(ForgeConfigSpec.Builder builder) {
            builder.comment("Monetary Economy and Logistics Configuration")
                    .push("economy");

            fePerCredit = builder
                    .comment("Amount of Forge Energy (FE) required to generate 1 Monetary Credit in the Smart Grid")
                    .defineInRange("fePerCredit", 200, 1, 1000000000);

            maxItemsPerSec = builder
                    .comment("Maximum number of items an Export Seal can sell per second across all slots")
                    .defineInRange("maxItemsPerSec", 64, 1, 4096);

            maxContractsPerSec = builder
                    .comment("Maximum number of contracts a Procurement Seal can fulfill per second")
                    .defineInRange("maxContractsPerSec", 8, 1, 64);

            maxFluidBucketsPerSec = builder
                    .comment("Maximum number of fluid buckets a Fluid Export Seal can sell per second")
                    .defineInRange("maxFluidBucketsPerSec", 4, 1, 64);

            // Allowed range is 1200 to 72000 ticks, that is 1 to 60 minutes at 20 ticks per
            // second. The default is read from MarketFluctuationManager, the same constant the
            // getter falls back to.
            marketShiftIntervalTicks = builder
                    .comment("Ticks between dynamic commodity market shifts (12000 ticks = 10 minutes)")
                    .defineInRange("marketShiftIntervalTicks", MarketFluctuationManager.SHIFT_INTERVAL_TICKS, 1200, 72000);

            supplyDemandEnabled = builder
                    .comment("Enable dynamic supply and demand price adjustments based on player sales volume")
                    .define("supplyDemandEnabled", true);

            baseSmartGridNodesPerAccount = builder
                    .comment("Base maximum number of active Smart Grid power nodes per account (increased by Energy division tier and Holding)")
                    .defineInRange("baseSmartGridNodesPerAccount", 3, 1, 64);

            baseExportSealsPerAccount = builder
                    .comment("Base maximum number of active Export Seals per account (increased by Logistics division tier and Holding)")
                    .defineInRange("baseExportSealsPerAccount", 4, 1, 64);

            baseProcurementSealsPerAccount = builder
                    .comment("Base maximum number of active Procurement Seals per account (increased by Research division tier and Holding)")
                    .defineInRange("baseProcurementSealsPerAccount", 4, 1, 64);

            baseFluidExportSealsPerAccount = builder
                    .comment("Base maximum number of active Fluid Export Seals per account (increased by Manufacturing division tier and Holding)")
                    .defineInRange("baseFluidExportSealsPerAccount", 4, 1, 64);

            // Closing "economy" here makes the next push open "recipePricing" at the top level
            // rather than as "economy.recipePricing".
            builder.pop();

            // Worked example of the rule in this section comment: a crafting cost of 100 with
            // markup 0.15 gives buy = ceil(100 × 1.15) = 115. With sellRatio 0.5 the sell starts
            // from half of that, 57.5, before the anti-arbitrage caps and any rounding the pricer
            // applies.
            builder.comment("Prices derived from recipes (buy = ceil(cost x (1 + markup)), anti-arbitrage sell caps)")
                    .push("recipePricing");

            // The key is "enabled" inside the "recipePricing" section, not the field name, so the
            // file entry reads recipePricing.enabled.
            recipePricingEnabled = builder
                    .comment("Derive prices of unpriced craftable items from recipes; false = hand-priced catalog only")
                    .define("enabled", true);

            markup = builder
                    .comment("Markup over the cheapest crafting cost for derived buy prices")
                    .defineInRange("markup", 0.15, 0.0, 10.0);

            sellRatio = builder
                    .comment("Derived sell price as a fraction of the derived buy price (before anti-arbitrage caps)")
                    .defineInRange("sellRatio", 0.5, 0.0, 1.0);

            trendHeadroom = builder
                    .comment("Safety margin on sell caps for market trends on the inputs")
                    .defineInRange("trendHeadroom", 0.1, 0.0, 0.9);

            clampAnchors = builder
                    .comment("Lower hand-written sell prices that would let crafting + selling print money")
                    .define("clampAnchors", true);

            // The path is passed as a one-element list. The default supplier yields only
            // minecraft:water, and an empty list is accepted.
            freeFluids = builder
                    .comment("Fluids that cost nothing as recipe inputs")
                    .defineListAllowEmpty(List.of("freeFluids"), () -> List.of("minecraft:water"),
                            o -> o instanceof String);

            // Defaults to RecipeExtractor.DEFAULT_TYPES. An empty list is allowed and, per its
            // comment, means every recipe type is read.
            recipeTypes = builder
                    .comment("Recipe types read by the pricer (empty = all). Unknown types are ignored")
                    .defineListAllowEmpty(List.of("recipeTypes"), () -> RecipeExtractor.DEFAULT_TYPES,
                            o -> o instanceof String);

            // List::of supplies an empty default, so nothing is blacklisted until the file lists
            // items.
            blacklist = builder
                    .comment("Items never derived nor used as derivation inputs")
                    .defineListAllowEmpty(List.of("blacklist"), List::of, o -> o instanceof String);

            maxPasses = builder
                    .comment("Maximum relaxation passes of the cost computation")
                    .defineInRange("maxPasses", 64, 1, 1024);

            // Accepts 0 to 100000. Per its comment, when more entries are derived than this, the
            // cheapest ones are kept.
            maxDerived = builder
                    .comment("Maximum number of derived catalog entries (cheapest kept)")
                    .defineInRange("maxDerived", 3000, 0, 100000);

            derivedCategory = builder
                    .comment("Market category of derived entries")
                    .define("derivedCategory", "components");

            builder.pop();
        }
    }

    /**
     * Safe getter for fePerCredit config.
     */
    public static int getFePerCredit() {
        // Only the get() call sits in the try. A loaded value is returned as is, already clamped
        // by Forge to the defined range of 1 to 1000000000.
        try {
            return COMMON.fePerCredit.get();
        } catch (IllegalStateException e) {
            // The fallback equals the spec default, so a caller sees the same number before and
            // after loading unless the file overrides it. The same holds for every getter below.
            return 200; // Default fallback
        }
    }

    /**
     * Safe getter for max items per second.
     */
    public static int getMaxItemsPerSec() {
        try {
            return COMMON.maxItemsPerSec.get();
        } catch (IllegalStateException e) {
            return 64; // Default fallback
        }
    }

    /**
     * Safe getter for max contracts per second.
     */
    public static int getMaxContractsPerSec() {
        try {
            return COMMON.maxContractsPerSec.get();
        } catch (IllegalStateException e) {
            return 8; // Default fallback
        }
    }

    /**
     * Safe getter for max fluid buckets per second.
     */
    public static int getMaxFluidBucketsPerSec() {
        try {
            return COMMON.maxFluidBucketsPerSec.get();
        } catch (IllegalStateException e) {
            return 4; // Default fallback
        }
    }

    /**
     * Safe getter for market shift interval ticks.
     */
    public static int getMarketShiftIntervalTicks() {
        try {
            return COMMON.marketShiftIntervalTicks.get();
        } catch (IllegalStateException e) {
            // The spec default and this fallback read the same constant, so they cannot drift
            // apart.
            return MarketFluctuationManager.SHIFT_INTERVAL_TICKS; // Default fallback (10 minutes)
        }
    }

    /**
     * Safe getter for supply and demand enabled toggle.
     */
    public static boolean isSupplyDemandEnabled() {
        try {
            return COMMON.supplyDemandEnabled.get();
        } catch (IllegalStateException e) {
            // Matches define("supplyDemandEnabled", true), so supply-and-demand adjustment counts
            // as on before the config loads.
            return true;
        }
    }

    /**
     * Safe getter for maximum active Smart Grid nodes allowed per account.
     */
    public static int getBaseSmartGridNodesPerAccount() {
        try {
            return COMMON.baseSmartGridNodesPerAccount.get();
        } catch (IllegalStateException e) {
            return 3;
        }
    }

    /**
     * Safe getter for maximum active Export Seals allowed per account.
     */
    public static int getBaseExportSealsPerAccount() {
        try {
            return COMMON.baseExportSealsPerAccount.get();
        } catch (IllegalStateException e) {
            return 4;
        }
    }

    /**
     * Safe getter for maximum active Procurement Seals allowed per account.
     */
    public static int getBaseProcurementSealsPerAccount() {
        try {
            return COMMON.baseProcurementSealsPerAccount.get();
        } catch (IllegalStateException e) {
            return 4;
        }
    }

    /**
     * Safe getter for maximum active Fluid Export Seals allowed per account.
     */
    public static int getBaseFluidExportSealsPerAccount() {
        try {
            return COMMON.baseFluidExportSealsPerAccount.get();
        } catch (IllegalStateException e) {
            return 4;
        }
    }

    /**
     * Falls back to true, matching the "enabled" default, so recipe-derived pricing counts as on
     * before the config loads.
     */
    public static boolean isRecipePricingEnabled() {
        try {
            return COMMON.recipePricingEnabled.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /**
     * No validator is given for this string, so whatever category the file holds is returned
     * unchanged; the fallback matches the defined default "components".
     */
    public static String getDerivedCategory() {
        try {
            return COMMON.derivedCategory.get();
        } catch (IllegalStateException e) {
            return "components";
        }
    }

    /** Builds a {@link RecipePricer.Config} from the common config values. */
    public static RecipePricer.Config pricerConfig() {
        RecipePricer.Config config = RecipePricer.Config.defaults();
        config.recipeTypes = new TreeSet<>(RecipeExtractor.DEFAULT_TYPES);
        // All fields are assigned inside one try. If the first get() throws, every field keeps its
        // default. A failure part-way would leave earlier fields set and later ones at their
        // defaults.
        try {
            config.markup = COMMON.markup.get();
            config.sellRatio = COMMON.sellRatio.get();
            config.trendHeadroom = COMMON.trendHeadroom.get();
            config.clampAnchors = COMMON.clampAnchors.get();
            // Each list is copied into a new TreeSet, which sorts it and drops duplicates:
            // ["b","a","a"] becomes {a, b}. Later changes to the config list do not reach the
            // pricer's set.
            config.freeFluids = new TreeSet<>(COMMON.freeFluids.get());
            config.recipeTypes = new TreeSet<>(COMMON.recipeTypes.get());
            config.blacklist = new TreeSet<>(COMMON.blacklist.get());
            config.maxPasses = COMMON.maxPasses.get();
            config.maxDerived = COMMON.maxDerived.get();
        } catch (IllegalStateException e) {
            // before config load — defaults
        }
        // Returned fresh on each call, so a caller can change the object without touching other
        // calls' results.
        return config;
    }

    // ---- Client Configuration ----

    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        // The client spec is built the same way as the common one but as a separate spec with its
        // own Client holder.
        final Pair<Client, ForgeConfigSpec> clientPair = new ForgeConfigSpec.Builder().configure(Client::new);
        CLIENT_SPEC = clientPair.getRight();
        CLIENT = clientPair.getLeft();
    }

    /**
     * The four screen corners the HUD can anchor to. defineEnum stores the choice by constant
     * name, so renaming a constant would invalidate existing config files.
     */
    public enum HudAnchor {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    public static class Client {
        public final ForgeConfigSpec.EnumValue<HudAnchor> hudAnchor;
        public final ForgeConfigSpec.IntValue hudOffsetX;
        public final ForgeConfigSpec.IntValue hudOffsetY;

        /**
         * Defines a single "hud" section; the pop at the end closes it.
         */
        public Client(ForgeConfigSpec.Builder builder) {
            builder.comment("Monetary HUD Client Configuration")
                    .push("hud");

            hudAnchor = builder
                    .comment("Anchor position of the Monetary HUD overlay (TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT). Default TOP_RIGHT prevents collision with standard minimaps.")
                    .defineEnum("hudAnchor", HudAnchor.TOP_RIGHT);

            // The range 0 to 4000 rejects negative offsets in the file.
            hudOffsetX = builder
                    .comment("Horizontal pixel offset from the screen edge anchor")
                    .defineInRange("hudOffsetX", 4, 0, 4000);

            hudOffsetY = builder
                    .comment("Vertical pixel offset from the screen edge anchor")
                    .defineInRange("hudOffsetY", 4, 0, 4000);

            builder.pop();
        }
    }

    /**
     * Falls back to TOP_RIGHT, the same default defineEnum declares.
     */
    public static HudAnchor getHudAnchor() {
        try {
            return CLIENT.hudAnchor.get();
        } catch (IllegalStateException e) {
            return HudAnchor.TOP_RIGHT;
        }
    }

    /**
     * Falls back to 4 pixels, matching the defined default; the vertical getter below does the
     * same.
     */
    public static int getHudOffsetX() {
        try {
            return CLIENT.hudOffsetX.get();
        } catch (IllegalStateException e) {
            return 4;
        }
    }

    public static int getHudOffsetY() {
        try {
            return CLIENT.hudOffsetY.get();
        } catch (IllegalStateException e) {
            return 4;
        }
    }
}
