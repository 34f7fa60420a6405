// Stand-in for Forge's IForgeRegistry: ids to values and back, the registry's key and its tags.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    /** The value under the id; unknown ids give the registry's default (air for items), or null without one. */
    V getValue(ResourceLocation id);

    /** The id of a registered value; the default id (or null) for one never registered. */
    ResourceLocation getKey(V value);

    ITagManager<V> tags();

    // host / vanilla holders: put a value under an id (a later call with the same id replaces it)
    void register(ResourceLocation id, V value);
}
