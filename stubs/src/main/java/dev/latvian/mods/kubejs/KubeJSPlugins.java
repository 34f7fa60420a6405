// Stand-in for KubeJS's plugin loader: creates the plugins named in every kubejs.plugins.txt on the classpath.
package dev.latvian.mods.kubejs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class KubeJSPlugins {
    private KubeJSPlugins() {
    }

    // Host side: one instance of each plugin class listed (first word of a line; blank and # lines skipped).
    public static List<KubeJSPlugin> load() throws Exception {
        List<KubeJSPlugin> plugins = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> files = cl.getResources("kubejs.plugins.txt");
        while (files.hasMoreElements()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    Class<?> c = Class.forName(line.split("\\s+")[0], true, cl);
                    plugins.add((KubeJSPlugin) c.getDeclaredConstructor().newInstance());
                }
            }
        }
        return plugins;
    }
}
