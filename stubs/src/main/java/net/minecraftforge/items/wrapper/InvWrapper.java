// Stand-in for Forge's InvWrapper: an IItemHandler over a vanilla Container (stack limits and merging honoured).
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public int getSlots() { return inv.m_6643_(); }

    @Override public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        if (!inv.m_7013_(slot, stack)) return stack;
        ItemStack present = inv.m_8020_(slot);
        int limit = Math.min(inv.m_6893_(), stack.m_41741_());
        int had = 0;
        if (!present.m_41619_()) {
            if (!ItemStack.m_150942_(present, stack)) return stack;
            had = present.m_41613_();
        }
        int fits = Math.min(limit - had, stack.m_41613_());
        if (fits <= 0) return stack;
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(had + fits);
            inv.m_6836_(slot, placed);
            inv.m_6596_();
        }
        if (fits == stack.m_41613_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - fits);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0) return ItemStack.f_41583_;
        ItemStack present = inv.m_8020_(slot);
        if (present.m_41619_()) return ItemStack.f_41583_;
        int take = Math.min(amount, present.m_41613_());
        if (simulate) {
            ItemStack copy = present.m_41777_();
            copy.m_41764_(take);
            return copy;
        }
        ItemStack taken = inv.m_7407_(slot, take);
        inv.m_6596_();
        return taken;
    }
}
