// Stand-in for Forge's ITag: the members of one tag, iterable.
package net.minecraftforge.registries.tags;

public interface ITag<V> extends Iterable<V> {
    boolean isBound();

    boolean contains(V value);
}
