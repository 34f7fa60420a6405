/*
 * Minimal block entities the world tests place in the host level: a chest of item slots, a single
 * fluid tank and an energy cell, each exposing one Forge capability and passing every other
 * capability to BlockEntity. The seals reach their contents through these capabilities, while the
 * tests read and change the package-visible fields directly to set up stock and to check what was
 * taken.
 */
package com.elviza.world;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

/** The host's content for the world tests: a chest, a tank and an energy cell, in their plainest form. */
final class HostBlocks {
    private HostBlocks() {}

    /** A chest: a row of slots, answering ITEM_HANDLER. */
    static class Chest extends BlockEntity implements Container {
        /**
         * Backs both the Container view and the item handler; tests read and replace entries
         * directly.
         */
        final ItemStack[] slots;
        /**
         * Not final, so a test can swap in a wrapper that limits extraction; getCapability reads
         * the field when the capability is resolved, so a swap made before binding takes effect.
         */
        IItemHandler handler = new InvWrapper(this);

        Chest(int size, ItemStack... contents) {
            // Every slot first holds ItemStack.f_41583_, then contents fill slots from 0 in order;
            // more contents than size throws ArrayIndexOutOfBoundsException.
            slots = new ItemStack[size];
            java.util.Arrays.fill(slots, ItemStack.f_41583_);
            for (int i = 0; i < contents.length; i++) slots[i] = contents[i];
        }

        @Override public int m_6643_() { return slots.length; }
        @Override public ItemStack m_8020_(int slot) { return slots[slot]; }
        @Override public void m_6836_(int slot, ItemStack stack) { slots[slot] = stack; }

        /**
         * Sums the stack sizes of every slot holding the item, e.g. stacks of 64 and 10 diamonds
         * count 74.
         */
        int count(net.minecraft.world.item.Item item) {
            int n = 0;
            for (ItemStack s : slots) if (s.m_150930_(item)) n += s.m_41613_();
            return n;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Only ITEM_HANDLER answers with the wrapper, from any side; every other capability
            // goes to BlockEntity.
            return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> handler).cast() : super.getCapability(cap, side);
        }
    }

    /** A one-tank fluid store, answering FLUID_HANDLER. */
    static class Tank extends BlockEntity implements IFluidHandler {
        /**
         * Replaced, not changed in place, on every executed fill or drain; tests read its amount
         * and may start it at 0 mB.
         */
        FluidStack fluid;

        Tank(FluidStack fluid) { this.fluid = fluid; }

        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) { return fluid; }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // A different fluid is refused only while the tank holds something; there is no
            // capacity, so any amount of a matching fluid is accepted.
            if (!fluid.isEmpty() && resource.getFluid() != fluid.getFluid()) return 0;
            // Executed fills add to the current amount, e.g. a tank holding 0 mB takes 500 mB back
            // as 500.
            if (action == FluidAction.EXECUTE) fluid = new FluidStack(resource.getFluid(), fluid.getAmount() + resource.getAmount());
            // Reports the full amount for SIMULATE as well, since nothing limits the fill.
            return resource.getAmount();
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Only the fluid held can be drained; any other fluid, or an empty tank, yields
            // FluidStack.EMPTY.
            if (fluid.isEmpty() || resource.getFluid() != fluid.getFluid()) return FluidStack.EMPTY;
            // Gives at most what is stored, e.g. a request for 4000 mB from 1500 mB returns 1500.
            int n = Math.min(resource.getAmount(), fluid.getAmount());
            if (action == FluidAction.EXECUTE) fluid = new FluidStack(fluid.getFluid(), fluid.getAmount() - n);
            return new FluidStack(resource.getFluid(), n);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == ForgeCapabilities.FLUID_HANDLER ? LazyOptional.of(() -> this).cast() : super.getCapability(cap, side);
        }
    }

    /** An energy cell, answering ENERGY. */
    static class EnergyCell extends BlockEntity implements IEnergyStorage {
        /**
         * Changed only by executed extraction; tests read it to see how much energy was sold.
         */
        int stored;
        final int capacity;

        EnergyCell(int stored, int capacity) { this.stored = stored; this.capacity = capacity; }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Never takes more than is stored, so stored cannot go negative; a simulated call
            // reports the same amount without changing it.
            int n = Math.min(maxExtract, stored);
            if (!simulate) stored -= n;
            return n;
        }

        @Override public int getEnergyStored() { return stored; }
        @Override public int getMaxEnergyStored() { return capacity; }
        @Override public boolean canExtract() { return true; }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == ForgeCapabilities.ENERGY ? LazyOptional.of(() -> this).cast() : super.getCapability(cap, side);
        }
    }
}
