// Stand-in for KubeJS's EventJS: the object a script's event handler receives.
package dev.latvian.mods.kubejs.event;

public class EventJS {
}
