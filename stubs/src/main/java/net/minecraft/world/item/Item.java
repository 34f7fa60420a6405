// Stand-in for Minecraft's Item: an item type with its stack size, rarity, durability, use action, name and tooltip.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    final int maxStackSize;
    final int maxDamage;
    final Rarity rarity;
    final Item craftingRemainingItem;
    String fallbackName; // English name of a vanilla item, used when no lang file has its key

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftRemainder;
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        Item craftRemainder;

        // stacksTo
        public Properties m_41487_(int size) { this.maxStackSize = size; return this; }

        // rarity
        public Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; }

        /** Durability: the item becomes damageable and unstackable (host call). */
        public Properties durability(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }

        /** What stays in the crafting grid after use, e.g. the bucket of a water bucket (host call). */
        public Properties craftRemainder(Item item) { this.craftRemainder = item; return this; }
    }

    // asItem
    @Override public Item m_5456_() { return this; }

    // use: right-click in the air; by default nothing happens
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    // appendHoverText
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    // getName (of a stack)
    public Component m_7626_(ItemStack stack) { return m_41466_(); }

    // getDescription
    public Component m_41466_() {
        String key = getDescriptionId();
        return fallbackName != null && Language.translate(key) == null ? Component.m_237113_(fallbackName) : Component.m_237115_(key);
    }

    // isFoil (enchantment glint)
    public boolean m_5812_(ItemStack stack) { return stack.m_41783_() != null && stack.m_41783_().m_128425_("Enchantments", 9); }

    // hasCraftingRemainingItem
    public boolean m_41470_() { return craftingRemainingItem != null; }

    // getCraftingRemainingItem
    public Item m_41469_() { return craftingRemainingItem; }

    /** The lang key of the item: item.<namespace>.<path> (stand-in side). */
    public String getDescriptionId() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }
}
