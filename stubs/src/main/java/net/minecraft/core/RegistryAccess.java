// Stand-in for Minecraft's RegistryAccess: an opaque handle passed from the server to recipes.
package net.minecraft.core;

public interface RegistryAccess {
    /** An empty registry access the host hands to events and recipes. */
    RegistryAccess EMPTY = new RegistryAccess() {};
}
