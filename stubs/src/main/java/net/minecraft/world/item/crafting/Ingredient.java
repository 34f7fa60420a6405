// Stand-in for Minecraft's Ingredient: the item stacks one recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    /** The blank ingredient (host call). */
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    /** An ingredient accepting any of these items (host call). */
    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new));
    }

    // getItems
    public ItemStack[] m_43908_() { return items; }

    // isEmpty
    public boolean m_43947_() { return items.length == 0; }

    @Override public boolean test(ItemStack stack) {
        for (ItemStack s : items) if (s.m_150930_(stack.m_41720_())) return true;
        return false;
    }
}
