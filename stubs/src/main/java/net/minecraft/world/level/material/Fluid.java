// Stand-in for Minecraft's Fluid: a fluid type with the bucket item that holds it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluid {
    private final Supplier<Item> bucket;

    /** A fluid whose bucket is the given item (host call). */
    public Fluid(Supplier<Item> bucket) { this.bucket = bucket; }

    // getBucket: air when the fluid has none
    public Item m_6859_() {
        Item item = bucket == null ? null : bucket.get();
        return item == null ? Items.f_41852_ : item;
    }
}
