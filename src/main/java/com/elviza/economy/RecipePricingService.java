package com.elviza.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.elviza.config.MonetaryConfig;
import com.elviza.data.MarketDatabase;
import com.elviza.data.MonetaryDatabase;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Single point that applies the recipe-price engine to the catalogue: reads the
 * recipes from {@link RecipeManager}, derives the price map (pure),
 * writes the derived card and re-clamps every repeating order.
 *
 * Two guarantees, no matter what failure occurs:
 * <ul>
 *   <li><b>conservative fallback</b> — every failure or the disable switch → the
 *       derived fields are reverted, the browsable catalogue returns to
 *       the operator's prices;</li>
 *   <li><b>invariant I2</b> — the final re-clamp of orders and caps
 *       always runs, even after an error.</li>
 * </ul>
 */
public final class RecipePricingService {

    private RecipePricingService() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
        .disableHtmlEscaping().create();

    private static volatile RecipeManager recipes;
    private static volatile RegistryAccess registries;

    // Fingerprint cache: when the operator catalogue, the recipes and the
    // configuration are unchanged, the previous snapshot is reused.
    private static String lastFingerprint;
    private static RecipePricer.Snapshot lastSnapshot;

    /** Sets the recipe manager the prices are derived from. */
    public static void setRecipeManager(RecipeManager manager) {
        recipes = manager;
    }

    /** Sets the registry access required to resolve outputs (registry names). */
    public static void setRegistryAccess(RegistryAccess access) {
        registries = access;
    }

    /** Resets the wired sources and the cached snapshot. */
    public static void clear() {
        recipes = null;
        registries = null;
        synchronized (RecipePricingService.class) {
            lastFingerprint = null;
            lastSnapshot = null;
        }
    }

    /**
     * Recomputes and applies the derived prices. It never throws: on error it
     * reverts to the operator's catalogue.
     *
     * @return a one-line status.
     */
    public static synchronized String recompute() {
        String status;
        try {
            if (!MonetaryConfig.isRecipePricingEnabled()) {
                // Switch off: any derived value from a previous run is reverted.
                MarketDatabase.revertDerived();
                status = "prezzi da ricette disattivati (recipePricing.enabled=false)";
            } else if (recipes == null || registries == null) {
                // Conservative fallback: no recipes available → only the
                // catalogue JSON, no residual derived prices.
                MarketDatabase.revertDerived();
                status = "RecipeManager non disponibile: catalogo JSON senza prezzi derivati";
                LOGGER.warn("[Monetary] {}", status);
            } else {
                RecipePricer.Config config = MonetaryConfig.pricerConfig();
                RecipeExtractor.Result extraction =
                    RecipeExtractor.extract(recipes, registries, config.recipeTypes);

                Map<String, RecipePricer.Anchor> anchors = MarketDatabase.anchors();
                String fingerprint = RecipePricer.fingerprint(anchors, extraction.recipes, config);
                boolean cacheHit = fingerprint.equals(lastFingerprint) && lastSnapshot != null;
                RecipePricer.Snapshot snap = cacheHit
                    ? lastSnapshot
                    : RecipePricer.compute(anchors, extraction.recipes, config);
                lastFingerprint = fingerprint;
                lastSnapshot = snap;

                // Applies the derived prices of the current snapshot.
                MarketDatabase.applyDerived(snap, MonetaryConfig.getDerivedCategory());
                status = String.format(
                    "ricette lette %d, convertite %d, prezzate %d, derivati %d (scartati %d), "
                        + "ancore ridotte %d, instabili %d, %d ms%s",
                    extraction.read, extraction.recipes.size(), snap.recipesPriced,
                    snap.derived.size(), snap.derivedDropped, snap.anchorClamps.size(),
                    snap.unstable.size(), snap.millis, cacheHit ? " (cache)" : "");
                LOGGER.info("[Monetary] Prezzi da ricette: {}", status);
                for (String warning : snap.warnings) {
                    LOGGER.warn("[Monetary] Prezzi da ricette: {}", warning);
                }
                for (String clamp : snap.anchorClamps) {
                    LOGGER.info("[Monetary] Ancora ridotta: {}", clamp);
                }
                if (!cacheHit) {
                    dump(snap, extraction);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("[Monetary] Calcolo prezzi da ricette fallito: catalogo JSON "
                + "ripristinato, invariante I2 non garantita", t);
            try {
                MarketDatabase.revertDerived();
            } catch (Throwable ignored) {
                // last safety net: already logged above
            }
            status = "errore nel calcolo (vedi log): invariante I2 non garantita";
        }
        // The final re-clamp of every order and cap runs
        // unconditionally, regardless of what happened above.
        MonetaryDatabase.reclampRepeatables();
        return status;
    }

    /**
     * Writes {@code <configDir>/derived_prices.json}: recipes read/converted,
     * priced, NBT-skipped, derived ones dropped, computation time, the
     * propagation result per identifier and the anchors clamped down.
     */
    private static void dump(RecipePricer.Snapshot snap, RecipeExtractor.Result extraction) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("recipesRead", extraction.read);
            root.addProperty("recipesConverted", extraction.recipes.size());
            root.addProperty("recipesPriced", snap.recipesPriced);
            root.addProperty("nbtOutputsSkipped", extraction.nbtOutputs);
            root.addProperty("derivedDropped", snap.derivedDropped);
            root.addProperty("millis", snap.millis);
            // Conversion-error summary (inspectable post-mortem).
            JsonObject skipped = new JsonObject();
            extraction.skippedTypes.forEach(skipped::addProperty);
            root.add("skippedTypes", skipped);

            JsonObject derived = new JsonObject();
            for (Map.Entry<String, RecipePricer.Price> entry : snap.derived.entrySet()) {
                JsonObject p = new JsonObject();
                p.addProperty("buy", entry.getValue().buy);
                p.addProperty("sell", entry.getValue().sell);
                p.addProperty("cost", entry.getValue().cost);
                p.addProperty("recipe", entry.getValue().recipe);
                derived.add(entry.getKey(), p);
            }
            root.add("derived", derived);

            JsonObject anchorSell = new JsonObject();
            snap.anchorSell.forEach(anchorSell::addProperty);
            root.add("anchorSell", anchorSell);

            JsonArray anchorClamps = new JsonArray();
            snap.anchorClamps.forEach(anchorClamps::add);
            root.add("anchorClamps", anchorClamps);

            JsonArray unstable = new JsonArray();
            snap.unstable.forEach(unstable::add);
            root.add("unstable", unstable);

            JsonArray warnings = new JsonArray();
            snap.warnings.forEach(warnings::add);
            root.add("warnings", warnings);

            Path dir = MonetaryDatabase.getConfigDir();
            Files.createDirectories(dir);
            try (Writer writer = Files.newBufferedWriter(dir.resolve("derived_prices.json"),
                    StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (Throwable t) {
            LOGGER.warn("[Monetary] derived_prices.json non scritto: {}", t.toString());
        }
    }
}
