// Stand-in for Minecraft's Fluids: creates and registers the vanilla fluids (empty, water, lava).
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class Fluids {
    /** No fluid (host side). */
    public static final Fluid EMPTY = register("empty", null);
    /** Water, in water buckets (host side). */
    public static final Fluid WATER = register("water", "water_bucket");
    /** Lava, in lava buckets (host side). */
    public static final Fluid LAVA = register("lava", "lava_bucket");

    private static Fluid register(String id, String bucketId) {
        Fluid fluid = new Fluid(() -> bucketId == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", bucketId)));
        ForgeRegistries.FLUIDS.register(new ResourceLocation("minecraft", id), fluid);
        return fluid;
    }
}
