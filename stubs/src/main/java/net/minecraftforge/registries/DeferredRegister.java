// Stand-in for Forge's DeferredRegister: entries created and put in their registry when the host fires registration.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> ro = new RegistryObject<>(new ResourceLocation(modid, name));
        // Forge's register also throws once the registry event has fired; this stub has no such
        // seal.
        synchronized (entries) {
            for (RegistryObject<T> e : entries.keySet())
                if (e.getId().equals(ro.getId())) throw new IllegalArgumentException("Duplicate registration " + name);
            entries.put((RegistryObject<T>) ro, supplier);
        }
        return ro;
    }

    public void register(IEventBus bus) {
        // Forge throws when a DeferredRegister is registered to a second bus; here each call adds
        // another listener.
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::onRegister);
    }

    // Each entry is created once (a second registration round puts the same value back).
    private void onRegister(RegisterEvent event) {
        if (event.getForgeRegistry() != registry) return;
        List<Map.Entry<RegistryObject<T>, Supplier<? extends T>>> list;
        synchronized (entries) { list = new ArrayList<>(entries.entrySet()); }
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : list) {
            RegistryObject<T> ro = e.getKey();
            T value = ro.isPresent() ? ro.get() : e.getValue().get();
            registry.register(ro.getId(), value);
            ro.bind(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        synchronized (entries) { return Collections.unmodifiableList(new ArrayList<>(entries.keySet())); }
    }
}
