// Stand-in for Minecraft's Inventory: the player's 36 main slots (0-8 the hotbar), the selected hotbar slot and the off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SIZE = 36;

    private final ItemStack[] items = new ItemStack[SIZE];
    private ItemStack offhand = ItemStack.f_41583_;
    /** The selected hotbar slot, 0-8 (host side). */
    public int selected;

    public Inventory() { Arrays.fill(items, ItemStack.f_41583_); }

    // getContainerSize
    @Override public int m_6643_() { return SIZE; }

    // getItem
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.f_41583_; }

    // setItem
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < SIZE) items[slot] = stack; }

    /** The stack in the selected hotbar slot (stand-in side). */
    public ItemStack getSelected() { return items[selected]; }

    /** The off-hand stack (stand-in side). */
    public ItemStack getOffhand() { return offhand; }

    /** Sets the off-hand stack (stand-in side). */
    public void setOffhand(ItemStack stack) { offhand = stack; }

    // add: merges into matching stacks (selected slot first), then fills empty slots; the stack is shrunk by what fit.
    // True when all of it fit; the caller drops what is left.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int max = Math.min(stack.m_41741_(), m_6893_());
        if (stack.m_41753_()) {
            mergeInto(selected, stack, max);
            for (int i = 0; i < SIZE && !stack.m_41619_(); i++) mergeInto(i, stack, max);
        }
        for (int i = 0; i < SIZE && !stack.m_41619_(); i++) {
            if (!items[i].m_41619_()) continue;
            items[i] = stack.m_41620_(max);
        }
        return stack.m_41619_();
    }

    private void mergeInto(int slot, ItemStack stack, int max) {
        ItemStack there = items[slot];
        if (there.m_41619_() || !ItemStack.m_150942_(there, stack)) return;
        int n = Math.min(stack.m_41613_(), max - there.m_41613_());
        if (n <= 0) return;
        there.m_41769_(n);
        stack.m_41774_(n);
    }

    // contains: some main or off-hand stack matches
    public boolean m_216874_(Predicate<ItemStack> test) {
        for (ItemStack s : items) if (!s.m_41619_() && test.test(s)) return true;
        return !offhand.m_41619_() && test.test(offhand);
    }

    /** Writes the slots as NBT (stand-in side, for saving the player). */
    public ListTag save(ListTag out) {
        for (int i = 0; i <= SIZE; i++) {
            ItemStack s = i < SIZE ? items[i] : offhand;
            if (s.m_41619_()) continue;
            CompoundTag t = s.save(new CompoundTag());
            t.m_128405_("Slot", i);
            out.add(t);
        }
        return out;
    }

    /** Reads slots written by save (stand-in side). */
    public void load(ListTag in) {
        Arrays.fill(items, ItemStack.f_41583_);
        offhand = ItemStack.f_41583_;
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.m_128728_(i);
            int slot = t.m_128451_("Slot");
            if (slot == SIZE) offhand = ItemStack.of(t);
            else m_6836_(slot, ItemStack.of(t));
        }
    }
}
