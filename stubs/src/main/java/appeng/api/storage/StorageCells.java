// Stand-in for AE2's StorageCells: the registry of cell handlers that turn cell items into storage.
package appeng.api.storage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.world.item.ItemStack;

public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new CopyOnWriteArrayList<>();

    private StorageCells() {
    }

    public static void addCellHandler(ICellHandler handler) {
        if (handler == null) throw new IllegalArgumentException("null cell handler");
        if (!HANDLERS.contains(handler)) HANDLERS.add(handler);
    }

    // Host side: the storage of a cell item from the first handler that accepts it, or null (as a drive asks).
    public static StorageCell getCellInventory(ItemStack stack, ISaveProvider host) {
        for (ICellHandler h : HANDLERS) {
            if (h.isCell(stack)) return h.getCellInventory(stack, host);
        }
        return null;
    }
}
