// Stand-in for Forge's ITagManager: the tags of one registry.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    /** The tag under the key; an unbound empty one when nothing was bound to it. */
    ITag<V> getTag(TagKey<V> name);
}
