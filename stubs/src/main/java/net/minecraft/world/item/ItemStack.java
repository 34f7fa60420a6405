// Stand-in for Minecraft's ItemStack: an item, a count and an optional NBT tag.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    // EMPTY
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    // isEmpty
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    // getItem
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    // is(Item)
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    // is(TagKey): membership as bound in the item registry's tags
    public boolean m_204117_(TagKey<Item> tagKey) {
        return !m_41619_() && ForgeRegistries.ITEMS.tags().getTag(tagKey).contains(item);
    }

    // getCount
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** Sets the count (stand-in side). */
    public void m_41764_(int count) { this.count = count; }

    // grow
    public void m_41769_(int amount) { m_41764_(count + amount); }

    // shrink
    public void m_41774_(int amount) { m_41764_(count - amount); }

    // split: takes up to amount items off this stack into a new one
    public ItemStack m_41620_(int amount) {
        int n = Math.min(amount, m_41613_());
        ItemStack taken = m_41777_();
        taken.m_41764_(n);
        m_41774_(n);
        return taken;
    }

    // getMaxStackSize
    public int m_41741_() { return m_41720_().maxStackSize; }

    // isStackable
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }

    // hasTag
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.isEmpty(); }

    // getTag
    public CompoundTag m_41783_() { return tag; }

    // getOrCreateTag
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    // copy
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    // isDamageableItem
    public boolean m_41763_() {
        return !m_41619_() && item.maxDamage > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    // isDamaged
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    // getDamageValue
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    /** Sets the damage value (host call). */
    public void setDamageValue(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    // getHoverName: the custom name if set, else the item's name for this stack
    public Component m_41786_() {
        if (m_41788_()) return Component.m_237113_(tag.m_128469_("display").m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }

    // hasCustomHoverName
    public boolean m_41788_() {
        return tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8);
    }

    // getTooltipLines: name, the item's own lines, then ItemTooltipEvent listeners
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    // isSameItemSameTags
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.item == b.item && Objects.equals(a.tag == null || a.tag.isEmpty() ? null : a.tag, b.tag == null || b.tag.isEmpty() ? null : b.tag);
    }

    /** Writes the stack as NBT: id, Count and tag (stand-in side, for saving inventories). */
    public CompoundTag save(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.copy());
        return out;
    }

    /** Reads a stack written by save; unknown items give the empty stack (stand-in side). */
    public static ItemStack of(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").copy();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
