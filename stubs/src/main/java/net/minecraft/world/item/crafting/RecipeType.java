// Stand-in for Minecraft's RecipeType: the kind of a recipe (crafting, smelting, smithing...), registered by id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> CRAFTING = simple("crafting");
    RecipeType<Recipe<?>> SMELTING = simple("smelting");
    RecipeType<Recipe<?>> BLASTING = simple("blasting");
    RecipeType<Recipe<?>> SMOKING = simple("smoking");
    RecipeType<Recipe<?>> CAMPFIRE_COOKING = simple("campfire_cooking");
    RecipeType<Recipe<?>> STONECUTTING = simple("stonecutting");
    RecipeType<Recipe<?>> SMITHING = simple("smithing");

    /** Creates a recipe type and registers it under minecraft:<name>, or namespace:path (host call). */
    static <T extends Recipe<?>> RecipeType<T> simple(String id) {
        ResourceLocation key = new ResourceLocation(id);
        RecipeType<T> type = new RecipeType<>() {
            @Override public String toString() { return key.toString(); }
        };
        // Registering here differs from Minecraft, where simple only creates the type and
        // registration is a separate step.
        ForgeRegistries.RECIPE_TYPES.register(key, type);
        return type;
    }
}
