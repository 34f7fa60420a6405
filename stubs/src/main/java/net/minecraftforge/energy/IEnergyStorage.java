// Stand-in for Forge's IEnergyStorage: a store of Forge Energy that can be read and extracted from.
package net.minecraftforge.energy;

public interface IEnergyStorage {
    /** Returns the energy extracted (or that would be, when simulating). */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();
}
