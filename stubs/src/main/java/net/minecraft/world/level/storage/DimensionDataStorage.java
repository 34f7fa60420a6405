// Stand-in for Minecraft's DimensionDataStorage: the SavedData of a level, read from and written to <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    /** The storage of a level, kept in the given folder (host call). */
    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    // computeIfAbsent
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> creator, String name) {
        T data = m_164858_(loader, name);
        if (data != null) return data;
        T created = creator.get();
        cache.put(name, created);
        return created;
    }

    // get: the cached data, else read through the loader from its file; null when there is none
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        if (cache.containsKey(name)) return (T) cache.get(name);
        T data = null;
        File file = new File(dataFolder, name + ".dat");
        if (file.exists()) {
            try {
                data = loader.apply(NbtIo.readCompressed(file).m_128469_("data"));
            } catch (Exception e) {
                LOGGER.error("Error loading saved data: {}", name, e);
            }
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty SavedData to <folder>/<name>.dat as {data: ..., DataVersion} (host call). */
    public synchronized void save() {
        java.util.Set<SavedData> dirty = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        cache.values().forEach(d -> { if (d != null && d.isDirty()) dirty.add(d); });
        cache.forEach((name, data) -> {
            if (!dirty.contains(data)) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            root.m_128405_("DataVersion", 3465);
            try {
                NbtIo.writeCompressed(root, new File(dataFolder, name + ".dat"));
                data.setDirty(false);
            } catch (Exception e) {
                LOGGER.error("Could not save data {}", name, e);
            }
        });
    }
}
