// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe of ingredients in any arrangement.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's ShapelessRecipe, this one is built without a group or crafting book category.
 */
public class ShapelessRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    /** A crafting recipe (host call). */
    public ShapelessRecipe(ResourceLocation id, ItemStack result, Ingredient... ingredients) {
        this.id = id;
        this.result = result;
        this.ingredients = List.of(ingredients);
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return RecipeType.CRAFTING; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result; }
    @Override public List<Ingredient> m_7527_() { return ingredients; }
}
