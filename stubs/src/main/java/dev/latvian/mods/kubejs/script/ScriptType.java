// Stand-in for KubeJS's ScriptType: which script folder (startup, server, client) something belongs to.
package dev.latvian.mods.kubejs.script;

public enum ScriptType {
    SERVER
}
