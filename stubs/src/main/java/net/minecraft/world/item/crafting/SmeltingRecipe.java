// Stand-in for Minecraft's SmeltingRecipe: one ingredient cooked in a furnace into a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final Ingredient input;
    private final ItemStack result;

    /** A furnace recipe (host call). */
    public SmeltingRecipe(ResourceLocation id, Ingredient input, ItemStack result) {
        this.id = id;
        this.input = input;
        this.result = result;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return RecipeType.SMELTING; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result; }
    @Override public List<Ingredient> m_7527_() { return List.of(input); }
}
