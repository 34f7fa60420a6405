// Stand-in for Forge's EventPriority: listener order, earlier constants called first.
package net.minecraftforge.eventbus.api;

public enum EventPriority { NORMAL, LOW, LOWEST }
