// Stand-in for Minecraft's ResourceManager: lists the data files of the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    // listResources: files under data/<namespace>/<path>/ (any depth) whose id passes the filter; later packs win
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);
}
