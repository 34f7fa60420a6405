// Stand-in for AE2's StorageCell: the storage inside a cell item as an ME drive sees it.
package appeng.api.storage.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import net.minecraft.network.chat.Component;

public interface StorageCell {
    CellState getStatus();

    double getIdleDrain();

    void persist();

    Component getDescription();

    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    void getAvailableStacks(KeyCounter out);
}
