// Stand-in for KubeJS's ClassFilter: which Java classes scripts may reach, by name prefix.
package dev.latvian.mods.kubejs.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClassFilter {
    private final List<String> allowed = new CopyOnWriteArrayList<>();

    public void allow(String prefix) {
        allowed.add(prefix);
    }

    // Host side: whether a class name is reachable (starts with an allowed package or class name).
    public boolean isAllowed(String className) {
        for (String p : allowed) {
            if (className.equals(p) || className.startsWith(p + ".") || className.startsWith(p + "$")) return true;
        }
        return false;
    }
}
