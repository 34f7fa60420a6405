/*
 * Lets AE2 recognise market drive items as storage cells and builds a fresh
 * MonetaryMarketStorageCell around the stack and save provider on every request.
 */
package com.elviza.compat.ae2;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import com.elviza.core.ModItems;

import net.minecraft.world.item.ItemStack;

public class MonetaryMarketCellHandler implements ICellHandler {
    @Override
    public boolean isCell(ItemStack stack) {
        // Null input returns false rather than throwing.
        if (stack == null || stack.m_41619_()) return false;
        return stack.m_41720_() == ModItems.MARKET_ME_DRIVE.get();
    }
    
    @Override
    public StorageCell getCellInventory(ItemStack stack, ISaveProvider container) {
        return new MonetaryMarketStorageCell(stack, container);
    }
}
