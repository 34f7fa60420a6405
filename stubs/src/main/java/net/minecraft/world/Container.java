// Stand-in for Minecraft's Container: a fixed row of item slots (a chest, the player's inventory...).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    // getContainerSize
    int m_6643_();

    // getItem
    ItemStack m_8020_(int slot);

    // setItem
    void m_6836_(int slot, ItemStack stack);

    // removeItem: splits up to count items off the slot
    default ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(count);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        // Empty by default here; Minecraft's Container leaves setChanged abstract.
        m_6596_();
        return taken;
    }

    // canPlaceItem
    default boolean m_7013_(int slot, ItemStack stack) { return true; }

    // getMaxStackSize
    default int m_6893_() { return 64; }

    // setChanged
    default void m_6596_() {}
}
