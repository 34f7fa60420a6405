// Stand-in for Minecraft's Recipe: id, type, ingredients and result of a recipe.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    // getId
    ResourceLocation m_6423_();

    // getType
    RecipeType<?> m_6671_();

    // getResultItem
    ItemStack m_8043_(RegistryAccess registryAccess);

    // getIngredients
    default List<Ingredient> m_7527_() { return List.of(); }

    // isSpecial
    default boolean m_5598_() { return false; }

    // isIncomplete: no ingredients, or one (not left blank) that matches no item
    default boolean m_271738_() {
        List<Ingredient> ingredients = m_7527_();
        return ingredients.isEmpty() || ingredients.stream().anyMatch(i -> i != Ingredient.EMPTY && i.m_43947_());
    }
}
