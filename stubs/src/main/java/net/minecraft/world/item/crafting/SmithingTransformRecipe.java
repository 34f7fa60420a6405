// Stand-in for Minecraft's SmithingTransformRecipe: template + base + addition upgraded into a result.
package net.minecraft.world.item.crafting;

import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class SmithingTransformRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    // template
    private final Ingredient f_265949_;
    // base
    private final Ingredient f_265888_;
    // addition
    private final Ingredient f_265907_;
    private final ItemStack result;

    /** A smithing upgrade recipe (host call). */
    public SmithingTransformRecipe(ResourceLocation id, Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        this.id = id;
        this.f_265949_ = template;
        this.f_265888_ = base;
        this.f_265907_ = addition;
        this.result = result;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return RecipeType.SMITHING; }
    @Override public ItemStack m_8043_(RegistryAccess registryAccess) { return result; }

    // the ingredients are not listed (empty), as in the game: they are the three fields
    @Override public boolean m_271738_() {
        return Stream.of(f_265949_, f_265888_, f_265907_).anyMatch(Ingredient::m_43947_);
    }
}
