// Stand-in for Forge's ForgeRegistry: a map of ids and values, filled by the vanilla holder class and registration, with the tags the server binds from data packs.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final String vanillaHolder;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();
    private final TagManager tags = new TagManager();
    private volatile boolean bootstrapped;

    /** @param vanillaHolder class whose static initialiser registers the vanilla entries (loaded on first lookup) */
    ForgeRegistry(String name, ResourceLocation defaultKey, String vanillaHolder) {
        this.key = ResourceKey.m_135788_(new ResourceLocation(name));
        this.defaultKey = defaultKey;
        this.vanillaHolder = vanillaHolder;
    }

    private void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        try {
            Class.forName(vanillaHolder, true, ForgeRegistry.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // no vanilla entries of this kind in the stand-ins
        }
    }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override
    public V getValue(ResourceLocation id) {
        bootstrap();
        synchronized (this) {
            V v = id == null ? null : values.get(id);
            return v != null || defaultKey == null ? v : values.get(defaultKey);
        }
    }

    @Override
    public ResourceLocation getKey(V value) {
        if (value == null) return null;
        bootstrap();
        synchronized (this) {
            ResourceLocation id = ids.get(value);
            return id != null ? id : defaultKey;
        }
    }

    @Override public ITagManager<V> tags() { bootstrap(); return tags; }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        V old = values.put(id, value);
        if (old != null) ids.remove(old);
        ids.put(value, id);
    }

    /**
     * Binds the tags as the server loads them: each tag id with its entries, a value's id or "#" and another tag's id.
     * Unknown ids are left out; tags named nowhere become unbound (host call).
     */
    public void bindTags(Map<ResourceLocation, List<String>> entries) {
        bootstrap();
        Map<ResourceLocation, Set<V>> bound = new HashMap<>();
        entries.keySet().forEach(id -> members(id, entries, bound));
        synchronized (tags) {
            tags.tags.values().forEach(t -> t.members = null);
            bound.forEach((id, m) -> ((Tag) tags.getTag(TagKey.m_203882_(key, id))).members = List.copyOf(m));
        }
    }

    private synchronized Set<V> members(ResourceLocation tag, Map<ResourceLocation, List<String>> entries, Map<ResourceLocation, Set<V>> bound) {
        Set<V> out = bound.get(tag);
        if (out != null) return out; // done, or a tag that names itself
        bound.put(tag, out = new LinkedHashSet<>());
        for (String e : entries.get(tag)) {
            ResourceLocation id = new ResourceLocation(e.startsWith("#") ? e.substring(1) : e);
            if (!e.startsWith("#")) { if (values.containsKey(id)) out.add(values.get(id)); }
            else if (entries.containsKey(id)) out.addAll(members(id, entries, bound));
        }
        return out;
    }

    private final class TagManager implements ITagManager<V> {
        private final Map<TagKey<V>, Tag> tags = new HashMap<>();

        @Override
        public synchronized ITag<V> getTag(TagKey<V> name) { return tags.computeIfAbsent(name, k -> new Tag()); }
    }

    private final class Tag implements ITag<V> {
        private volatile List<V> members;

        @Override public boolean isBound() { return members != null; }

        @Override public boolean contains(V value) { return members != null && members.contains(value); }

        @Override public Iterator<V> iterator() { return (members == null ? List.<V>of() : members).iterator(); }
    }
}
