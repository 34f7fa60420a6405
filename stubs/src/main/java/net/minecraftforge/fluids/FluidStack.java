// Stand-in for Forge's FluidStack: a fluid, an amount in millibuckets and an optional NBT tag.
package net.minecraftforge.fluids;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;

/**
 * In this stub getFluid gives null for EMPTY, whereas Forge's gives the empty fluid.
 */
public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private final int amount;
    private final CompoundTag tag;

    public FluidStack(Fluid fluid, int amount) { this(fluid, amount, null); }

    public FluidStack(Fluid fluid, int amount, CompoundTag tag) {
        this.fluid = fluid;
        this.amount = amount;
        this.tag = tag;
    }

    public Fluid getFluid() { return fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public boolean isEmpty() { return fluid == null || amount <= 0; }

    public boolean hasTag() { return tag != null; }

    @Override public String toString() { return isEmpty() ? "FluidStack[empty]" : "FluidStack[" + amount + "mb " + fluid + "]"; }
}
