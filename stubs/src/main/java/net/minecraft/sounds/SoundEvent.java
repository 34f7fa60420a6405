// Stand-in for Minecraft's SoundEvent: a named sound (sounds do nothing here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    /** A sound named by id (stand-in side). */
    public SoundEvent(ResourceLocation location) { this.location = location; }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
