/*
 * Connects the mod to KubeJS by registering the MonetaryKubeJSEvents group and binding MonetaryAPI
 * into scripts under the global name Monetary.
 */
package com.elviza.compat.kubejs;

import com.elviza.MonetaryAPI;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.ClassFilter;

public class MonetaryKubeJSPlugin extends KubeJSPlugin {

    @Override
    public void registerEvents() {
        MonetaryKubeJSEvents.GROUP.register();
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        event.add("Monetary", MonetaryAPI.class);
    }

    @Override
    public void registerClasses(ScriptType type, ClassFilter filter) {
        // Every script type gets the same rule, which lets scripts use classes under the
        // com.elviza package prefix.
        filter.allow("com.elviza");
    }
}
