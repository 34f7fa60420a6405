// Stand-in for Forge's MissingMappingsEvent: ids a saved world names that no registry holds, for mods to remap or ignore.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    public enum Action { DEFAULT, IGNORE, REMAP }

    private final List<Mapping<?>> mappings = new ArrayList<>();

    public MissingMappingsEvent() {}

    // host: add a missing id of a registry before posting; read its Mapping's action and target afterwards
    public <T> Mapping<T> addMissing(IForgeRegistry<T> registry, ResourceLocation id) {
        Mapping<T> m = new Mapping<>(registry, id);
        mappings.add(m);
        return m;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<?> m : mappings)
            if (m.registry.getRegistryKey().equals(registryKey) && m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        Mapping(IForgeRegistry<T> registry, ResourceLocation key) {
            this.registry = registry;
            this.key = key;
        }

        public ResourceLocation getKey() { return key; }

        public void ignore() { action = Action.IGNORE; }

        public void remap(T value) {
            if (value == null) throw new IllegalArgumentException("Cannot remap " + key + " to null");
            action = Action.REMAP;
            target = value;
        }

        // host: what a listener decided for this id
        public Action getAction() { return action; }

        // host: the remap target (null unless remapped)
        public T getTarget() { return target; }
    }
}
