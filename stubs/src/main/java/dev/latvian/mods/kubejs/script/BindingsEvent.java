// Stand-in for KubeJS's BindingsEvent: global names plugins give to scripts.
package dev.latvian.mods.kubejs.script;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BindingsEvent {
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    public void add(String name, Object value) {
        bindings.put(name, value);
    }

    // Host side: every binding added, by name.
    public Map<String, Object> getBindings() {
        return Collections.unmodifiableMap(bindings);
    }
}
