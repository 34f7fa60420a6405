// Stand-in for AE2's AEItemKey: an item type as an ME storage key (equal for the same item).
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.world.item.Item;

public final class AEItemKey extends AEKey {
    private final Item item;

    private AEItemKey(Item item) {
        this.item = item;
    }

    public static AEItemKey of(Item item) {
        return item == null ? null : new AEItemKey(item);
    }

    public Item getItem() {
        return item;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey k && k.item == item;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(item);
    }

    @Override
    public String toString() {
        return "AEItemKey[" + item + "]";
    }
}
