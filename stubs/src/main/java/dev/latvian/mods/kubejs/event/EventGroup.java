// Stand-in for KubeJS's EventGroup: a named set of server-script events, reached as <Group>.<event>(handler).
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class EventGroup {
    private static final Map<String, EventGroup> REGISTERED = new ConcurrentHashMap<>();
    private final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    public EventHandler server(String eventName, Supplier<Class<? extends EventJS>> eventType) {
        EventHandler h = new EventHandler(this, eventName, eventType);
        handlers.put(eventName, h);
        return h;
    }

    public void register() {
        REGISTERED.put(name, this);
    }

    public String getName() {
        return name;
    }

    // Host side: the group registered under this name, as scripts see it (null when not registered).
    public static EventGroup get(String name) {
        return REGISTERED.get(name);
    }

    // Host side: the event of this group with the given name, or null.
    public EventHandler handler(String eventName) {
        return handlers.get(eventName);
    }
}
