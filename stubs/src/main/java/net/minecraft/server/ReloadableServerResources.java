// Stand-in for Minecraft's ReloadableServerResources: the server's data-driven managers (here the recipe manager).
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;

public class ReloadableServerResources {
    private final RecipeManager recipes = new RecipeManager();

    // getRecipeManager
    public RecipeManager m_206887_() { return recipes; }
}
