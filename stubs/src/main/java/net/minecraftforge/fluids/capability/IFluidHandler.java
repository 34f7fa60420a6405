// Stand-in for Forge's IFluidHandler: tanks that can be read, filled and drained (or simulated).
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction { EXECUTE, SIMULATE }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    /** Returns the amount filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Returns what was (or would be) drained; FluidStack.EMPTY when nothing. */
    FluidStack drain(FluidStack resource, FluidAction action);
}
