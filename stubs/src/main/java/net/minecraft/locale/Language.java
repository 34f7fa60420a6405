// Stand-in for Minecraft's Language: translations read from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Language {
    private static final String FILE = "lang/en_us.json";
    private static volatile Map<String, String> table;

    private Language() {}

    /** The translation of a key, or null when no lang file has it (host call). */
    public static String translate(String key) {
        // A key found in no lang file gives null here, unlike Minecraft's Language.getOrDefault,
        // which gives back the key itself; only en_us files are read, and only once, on the first
        // call.
        return table().get(key);
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (Language.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new ConcurrentHashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Language.class.getClassLoader();
        Set<String> files = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                    if (dirs != null) for (File d : dirs) files.add("assets/" + d.getName() + "/" + FILE);
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        String name = en.nextElement().getName();
                        if (name.startsWith("assets/") && name.endsWith("/" + FILE)
                                && name.length() - FILE.length() - 8 > 0
                                && name.indexOf('/', 7) == name.length() - FILE.length() - 1) files.add(name);
                    }
                }
            }
        } catch (Exception ignored) {
            // a classpath root that cannot be listed is skipped
        }
        files.add("assets/minecraft/" + FILE);
        files.add("assets/monetary/" + FILE);
        for (String file : files) {
            try {
                Enumeration<URL> urls = cl.getResources(file);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonObject obj = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                            if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception ignored) {
                // an unreadable lang file is skipped, as the game does
            }
        }
        return map;
    }
}
