// Stand-in for KubeJS's KubeJSPlugin: a mod's hook into KubeJS (events, bindings, class access).
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.ClassFilter;

public abstract class KubeJSPlugin {
    public void registerEvents() {
    }

    public void registerBindings(BindingsEvent event) {
    }

    public void registerClasses(ScriptType type, ClassFilter filter) {
    }
}
