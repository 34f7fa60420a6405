// Stand-in for Forge's ForgeCapabilities: the item, fluid and energy capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    private ForgeCapabilities() {}

    /**
     * These are plain named tokens here, whereas Forge gets them from its CapabilityManager.
     */
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
    public static final Capability<IFluidHandler> FLUID_HANDLER = new Capability<>("IFluidHandler");
    public static final Capability<IEnergyStorage> ENERGY = new Capability<>("IEnergyStorage");
}
