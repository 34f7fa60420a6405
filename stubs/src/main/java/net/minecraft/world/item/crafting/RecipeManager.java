// Stand-in for Minecraft's RecipeManager: the recipes loaded on the server (here: those the host adds).
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    // getRecipes
    public synchronized Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableList(new java.util.ArrayList<>(recipes.values()));
    }

    /** Adds a recipe, replacing one with the same id (host call). */
    public synchronized void addRecipe(Recipe<?> recipe) { recipes.put(recipe.m_6423_(), recipe); }
}
