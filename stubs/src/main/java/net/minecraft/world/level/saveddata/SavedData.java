// Stand-in for Minecraft's SavedData: data kept with the world, saved as NBT when dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    // save: writes the data into the tag
    public abstract CompoundTag m_7176_(CompoundTag tag);

    // setDirty
    public void m_77762_() { dirty = true; }

    /** Marks the data dirty or clean (stand-in side). */
    public void setDirty(boolean dirty) { this.dirty = dirty; }

    /** Whether it changed since the last save (stand-in side). */
    public boolean isDirty() { return dirty; }
}
