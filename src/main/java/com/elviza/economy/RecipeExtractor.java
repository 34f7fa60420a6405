package com.elviza.economy;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Estrae le ricette dal {@link RecipeManager} e le normalizza nel formato del
 * solver di {@link RecipePricer}.
 *
 * <p>Si scartano le ricette SPECIAL, quelle incomplete e i tipi fuori allowlist.
 * Le ricette con output NBT o non risolvibile vengono scartate.
 */
public final class RecipeExtractor {

    private RecipeExtractor() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Risultato dell'estrazione con i conteggi. */
    public static final class Result {
        /** Ricette normalizzate pronte per il solver, ordinate per id. */
        public final List<RecipePricer.PRecipe> recipes;
        /** Ricette grezze lette dal manager. */
        public final int read;
        /** Ricette scartate in conversione (output NBT, vuoto o non risolvibile). */
        public final int nbtOutputs;
        /** Conteggio delle ricette saltate per tipo. */
        public final Map<String, Integer> skippedTypes;

        Result(List<RecipePricer.PRecipe> recipes, int read, int nbtOutputs,
               Map<String, Integer> skippedTypes) {
            this.recipes = recipes;
            this.read = read;
            this.nbtOutputs = nbtOutputs;
            this.skippedTypes = skippedTypes;
        }
    }

    /** Allowlist di default dei tipi di ricetta. */
    public static final List<String> DEFAULT_TYPES = List.of("minecraft:crafting",
            "minecraft:smelting", "minecraft:blasting", "minecraft:smoking",
            "minecraft:campfire_cooking", "minecraft:stonecutting", "minecraft:smithing",
            "create:mixing", "create:compacting", "create:pressing", "create:crushing",
            "create:milling", "create:cutting", "create:splashing",
            "create:haunting", "create:sandpaper_polishing",
            "create:mechanical_crafting");

    /**
     * Estrae ricette con tipo ammesso. {@code allowedTypes} vuoto = accetta tutti
     * i tipi. Le eccezioni di lettura per singola ricetta sono contate in skippedTypes
     * per non interrompere l'estrazione.
     */
    public static Result extract(RecipeManager recipeManager,
                                 RegistryAccess registryAccess, Set<String> allowedTypes) {
        List<RecipePricer.PRecipe> out = new ArrayList<>();
        Map<String, Integer> skipped = new TreeMap<>();
        int read = 0;
        int nbtOutputs = 0;
        for (Recipe<?> recipe : recipeManager.m_44051_()) {
            read++;
            String type = typeId(recipe);
            try {
                // Checked before the allowlist, so these recipes are counted under "(special)"
                // even when their type is not allowed.
                if (recipe.m_5598_() || recipe.m_271738_()) {
                    skipped.merge(type + " (special)", 1, Integer::sum);
                    continue;
                }
                if (!allowedTypes.isEmpty() && !allowedTypes.contains(type)) {
                    skipped.merge(type, 1, Integer::sum);
                    continue;
                }
                RecipePricer.PRecipe normalized = convert(recipe, type, registryAccess);
                if (normalized == null) {
                    // Counts every null from convert: empty, NBT or unresolvable result, an
                    // unregistered item, or no outputs at all.
                    nbtOutputs++;
                    continue;
                }
                out.add(normalized);
            } catch (Throwable t) {
                // A failure in one recipe is counted per type and never stops the loop. Throwable
                // also covers errors from the reflective Create reads.
                skipped.merge(type + " (errore)", 1, Integer::sum);
            }
        }
        // Sorting by id gives the same order whatever the manager's iteration order.
        out.sort(Comparator.comparing(r -> r.id));
        return new Result(out, read, nbtOutputs, skipped);
    }

    private static String typeId(Recipe<?> recipe) {
        ResourceLocation key = ForgeRegistries.RECIPE_TYPES.getKey(recipe.m_6671_());
        // "unknown" never matches DEFAULT_TYPES, so such recipes pass only when the allowlist is
        // empty.
        return key == null ? "unknown" : key.toString();
    }

    /**
     * Converte la ricetta in un {@link RecipePricer.PRecipe}, oppure {@code null} se
     * viene scartata (output vuoto, con NBT o non risolvibile). Gli ingredienti con lo
     * stesso set di item vengono accumulati. Le ricette gestite da {@link Create#handles}
     * vengono lette per riflessione.
     */
    private static RecipePricer.PRecipe convert(Recipe<?> recipe, String type, RegistryAccess registryAccess)
            throws ReflectiveOperationException {
        List<Ingredient> ingredients = new ArrayList<>(recipe.m_7527_());
        // Smithing: se m_7527_() e vuoto gli ingredienti si leggono dai campi della ricetta.
        if (ingredients.isEmpty() && recipe instanceof SmithingTransformRecipe) {
            ingredients.addAll(smithingIngredients(recipe));
        }
        boolean collectContainers = returnsContainers(type);
        Map<List<String>, Double> qty = new LinkedHashMap<>();
        List<RecipePricer.POutput> extra = new ArrayList<>();
        for (Ingredient ing : ingredients) {
            if (ing == null || ing.m_43947_()) continue;
            // Sorting makes the key independent of stack order, so ingredients listing the same
            // items in different orders share one key.
            TreeSet<String> keys = new TreeSet<>(); // ordinato: chiave canonica
            String returns = null; // contenitore restituito dal primo item che ne ha uno
            for (ItemStack stack : ing.m_43908_()) {
                if (stack == null || stack.m_41619_()) continue;
                String item = itemId(stack.m_41720_());
                if (item == null) continue;
                // NBT stacks get their own key, so they never pool with the plain item.
                keys.add(stack.m_41782_() ? NBT_PREFIX + item : item);
                // Only crafting and create types, and only the first stack with m_41470_() true
                // and a resolvable m_41469_(), give the container.
                if (collectContainers && returns == null && stack.m_41720_().m_41470_()) {
                    var container = stack.m_41720_().m_41469_();
                    if (container != null) returns = itemId(container);
                }
            }
            if (keys.isEmpty()) continue;
            // Repeated equal ingredients add up: three slots of the same item set give quantity
            // 3.0.
            qty.merge(List.copyOf(keys), 1.0, Double::sum);
            // One extra output per ingredient slot, never merged: two such slots give two separate
            // 1.0 entries.
            if (returns != null) extra.add(new RecipePricer.POutput(returns, 1.0, 1D));
        }

        List<RecipePricer.PInput> inputs = new ArrayList<>();
        for (Map.Entry<List<String>, Double> e : qty.entrySet()) {
            inputs.add(new RecipePricer.PInput(e.getKey(), e.getValue()));
        }

        List<RecipePricer.POutput> outputs = new ArrayList<>();
        if (Create.handles(recipe)) {
            // Create recipes take their outputs from read instead of m_8043_, and read may also
            // append fluid inputs.
            if (!Create.read(recipe, inputs, outputs)) return null;
        } else {
            ItemStack result = recipe.m_8043_(registryAccess);
            if (result == null || result.m_41619_()) return null;   // risultato non risolvibile
            if (result.m_41782_()) return null;                      // output con NBT
            String resultItem = itemId(result.m_41720_());
            if (resultItem == null) return null;
            outputs.add(new RecipePricer.POutput(resultItem, result.m_41613_(), 1D));
        }
        // Reached empty when every Create output was empty or unregistered.
        if (outputs.isEmpty()) return null;
        return new RecipePricer.PRecipe(recipe.m_6423_().toString(), type, inputs, outputs, extra);
    }

    /**
     * id di risorsa di un item; {@code null} per {@code minecraft:air} o per un item
     * non registrato.
     */
    private static String itemId(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        // Air counts as unregistered, so air stacks never become keys or outputs.
        return key == null || "minecraft:air".equals(key.toString()) ? null : key.toString();
    }

    /** Prefisso delle chiavi di item e fluidi con NBT. */
    private static final String NBT_PREFIX = "nbt:";

    private static String fluidId(FluidStack fluid) {
        ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid.getFluid());
        // The "fluid:" prefix keeps fluid keys apart from item ids, e.g. minecraft:water becomes
        // fluid:minecraft:water.
        return key == null ? null : "fluid:" + key;
    }

    /**
     * Lettura per riflessione delle ProcessingRecipe di Create. I metodi si risolvono
     * una volta sola alla prima ricetta; se Create manca o l'API non si risolve la
     * lettura viene disattivata.
     */
    private static final class Create {
        private static final String PROCESSING =
                "com.simibubi.create.content.processing.recipe.ProcessingRecipe";

        private static boolean resolved;
        private static boolean disabled;
        private static Class<?> processing;
        private static Method fluidIngredients;
        private static Method rollable;
        private static Method fluidResults;
        private static Method outStack;
        private static Method outChance;
        private static Method fiAmount;
        private static Method fiStacks;

        static boolean handles(Recipe<?> recipe) {
            if (disabled) return false;
            if (!resolved) resolve(recipe);
            // disabled is tested first, so processing, which is null whenever resolution failed,
            // is never dereferenced.
            return !disabled && processing.isInstance(recipe);
        }

        private static void resolve(Recipe<?> recipe) {
            // Set before any lookup so a failed resolution is never retried. Later calls return
            // early on disabled.
            resolved = true;
            if (!ModList.get().isLoaded("create")) {
                disabled = true;
                return;
            }
            try {
                // initialize=false loads the class without running its static initializers. The
                // loader comes from the first recipe checked, so that recipe decides which Create
                // classes are seen.
                processing = Class.forName(PROCESSING, false, recipe.getClass().getClassLoader());
                fluidIngredients = processing.getMethod("getFluidIngredients");
                rollable = processing.getMethod("getRollableResults");
                fluidResults = processing.getMethod("getFluidResults");
                Class<?> output = Class.forName("com.simibubi.create.content.processing.recipe.ProcessingOutput",
                        false, processing.getClassLoader());
                outStack = output.getMethod("getStack");
                outChance = output.getMethod("getChance");
                Class<?> fiClass = Class.forName("com.simibubi.create.foundation.fluid.FluidIngredient",
                        false, processing.getClassLoader());
                fiAmount = fiClass.getMethod("getRequiredAmount");
                fiStacks = fiClass.getMethod("getMatchingFluidStacks");
            } catch (Throwable t) {
                disabled = true;
                LOGGER.warn("[Monetary] Create rilevato ma API ProcessingRecipe non risolta, ricette Create "
                        + "ignorate: {}", t.toString());
            }
        }

        /**
         * Aggiunge gli ingredienti fluidi (1000mb = 1) e gli output item/fluido con la loro
         * probabilita. Restituisce {@code false} se un output ha NBT.
         */
        static boolean read(Recipe<?> recipe, List<RecipePricer.PInput> inputs,
                            List<RecipePricer.POutput> outputs) throws ReflectiveOperationException {
            // Amounts are in mb: 250 mb becomes 0.25. An ingredient with no resolvable fluid or a
            // non-positive amount is dropped.
            for (Object fluidIngredient : (List<?>) fluidIngredients.invoke(recipe)) {
                int amount = (int) fiAmount.invoke(fluidIngredient);
                TreeSet<String> keys = new TreeSet<>();
                for (Object fluidStack : (List<?>) fiStacks.invoke(fluidIngredient)) {
                    String key = fluidId((FluidStack) fluidStack);
                    if (key != null) keys.add(((FluidStack) fluidStack).hasTag() ? NBT_PREFIX + key : key);
                }
                if (!keys.isEmpty() && amount > 0) {
                    // Fluid inputs are appended after the item inputs and never merged, so two
                    // equal fluid ingredients give two entries.
                    inputs.add(new RecipePricer.PInput(List.copyOf(keys), amount / 1000.0));
                }
            }
            for (Object output : (List<?>) rollable.invoke(recipe)) {
                ItemStack stack = (ItemStack) outStack.invoke(output);
                if (stack == null || stack.m_41619_()) continue;
                // An NBT output rejects the whole recipe. Outputs already added are dropped,
                // because convert then returns null.
                if (stack.m_41782_()) return false; // output con NBT
                String item = itemId(stack.m_41720_());
                if (item == null) continue;
                // The third argument is the chance from getChance. For example, a 0.25 roll is
                // stored as 0.25, while fixed outputs elsewhere use 1.
                outputs.add(new RecipePricer.POutput(item, stack.m_41613_(),
                        ((Float) outChance.invoke(output)).floatValue()));
            }
            for (FluidStack fluid : (List<FluidStack>) fluidResults.invoke(recipe)) {
                if (fluid.isEmpty()) continue;
                if (fluid.hasTag()) return false; // fluido con NBT
                String key = fluidId(fluid);
                // 1000mb = 1
                if (key != null) outputs.add(new RecipePricer.POutput(key, fluid.getAmount() / 1000.0, 1D));
            }
            return true;
        }
    }

    private static Field[] smithingFields;

    /**
     * Tipi di ricetta in cui gli item con contenitore restituiscono il contenitore
     * come output aggiuntivo.
     */
    private static boolean returnsContainers(String type) {
        return type.equals("minecraft:crafting")
                || type.startsWith("create:");
    }

    /**
     * I tre {@code Ingredient} della ricetta SMITHING, letti per riflessione; i campi
     * vengono resi accessibili una volta sola.
     */
    private static List<Ingredient> smithingIngredients(Recipe<?> recipe) throws ReflectiveOperationException {
        // The fields are looked up and made accessible on the first smithing recipe, then reused.
        if (smithingFields == null) {
            Field[] found = {
                    SmithingTransformRecipe.class.getDeclaredField("f_265949_"),
                    SmithingTransformRecipe.class.getDeclaredField("f_265888_"),
                    SmithingTransformRecipe.class.getDeclaredField("f_265907_")
            };
            for (Field field : found) field.setAccessible(true);
            smithingFields = found;
        }
        List<Ingredient> out = new ArrayList<>();
        // Inputs keep the order of the field array.
        for (Field field : smithingFields) out.add((Ingredient) field.get(recipe));
        return out;
    }
}
