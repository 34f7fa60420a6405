// Stand-in for Minecraft's MultiPackResourceManager: the classpath's data (game and mods) followed by the world's data packs.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> packFolders;

    /** The classpath's data, then each folder pack (a folder holding data/<namespace>/...), in order (host call). */
    public MultiPackResourceManager(List<Path> packFolders) { this.packFolders = List.copyOf(packFolders); }

    /** The classpath's data, then the folder packs in <world>/datapacks in name order (host call). */
    public static MultiPackResourceManager forWorld(Path worldFolder) {
        List<Path> packs = new ArrayList<>();
        Path dir = worldFolder.resolve("datapacks");
        if (Files.isDirectory(dir)) {
            // Only subfolders of datapacks count as packs here, and none needs a pack.mcmeta,
            // whereas Minecraft also loads zipped packs from that folder and skips a pack that has
            // no pack.mcmeta.
            try (Stream<Path> s = Files.list(dir)) { s.filter(Files::isDirectory).sorted().forEach(packs::add); }
            catch (IOException ignored) {}
        }
        return new MultiPackResourceManager(packs);
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        m_214160_(path, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    // listResourceStacks: as listResources, with every pack's file of each id, earliest pack first (host side)
    public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        try {
            Enumeration<URL> urls = MultiPackResourceManager.class.getClassLoader().getResources("data");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("file")) scanFolder("vanilla", Paths.get(url.toURI()), path, filter, out);
                else if (url.getProtocol().equals("jar")) scanJar(url, path, filter, out);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not list the classpath's data", e);
        }
        for (Path pack : packFolders) scanFolder("file/" + pack.getFileName(), pack.resolve("data"), path, filter, out);
        return out;
    }

    private static void scanFolder(String packId, Path dataDir, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, List<Resource>> out) {
        if (!Files.isDirectory(dataDir)) return;
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> add(packId, dataDir.relativize(f).toString().replace('\\', '/'),
                    path, filter, out, () -> Files.newInputStream(f)));
        } catch (IOException e) {
            throw new IllegalStateException("Could not list " + dataDir, e);
        }
    }

    private static void scanJar(URL dataUrl, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, List<Resource>> out) throws IOException {
        JarURLConnection conn = (JarURLConnection) dataUrl.openConnection();
        URL jarUrl = conn.getJarFileURL();
        try (JarFile jar = new JarFile(Paths.get(java.net.URI.create(jarUrl.toString())).toFile())) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith("data/")) continue;
                add("vanilla", name.substring(5), path, filter, out, () -> new URL("jar:" + jarUrl + "!/" + name).openStream());
            }
        }
    }

    // rel is <namespace>/<path...>; kept when the path lies under the listed folder and the filter accepts its id
    private static void add(String packId, String rel, String path, Predicate<ResourceLocation> filter,
                            Map<ResourceLocation, List<Resource>> out, Resource.Opener opener) {
        int slash = rel.indexOf('/');
        if (slash <= 0) return;
        String file = rel.substring(slash + 1);
        if (!file.startsWith(path + "/")) return;
        ResourceLocation id;
        try { id = new ResourceLocation(rel.substring(0, slash), file); } catch (RuntimeException bad) { return; }
        if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(packId, opener));
    }
}
