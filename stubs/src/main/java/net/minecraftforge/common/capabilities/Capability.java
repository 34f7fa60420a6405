// Stand-in for Forge's Capability: a named token that a provider answers with a LazyOptional.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    public String getName() { return name; }

    // host: answers `instance` when asked for this capability, empty otherwise (for getCapability overrides)
    public <R> LazyOptional<R> orEmpty(Capability<R> asked, LazyOptional<T> instance) {
        return asked == this ? instance.cast() : LazyOptional.empty();
    }

    @Override public String toString() { return "Capability[" + name + "]"; }
}
