// Stand-in for KubeJS's EventHandler: one event; every handler a script registered gets each posted event.
package dev.latvian.mods.kubejs.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class EventHandler {
    private final EventGroup group;
    private final String name;
    private final Supplier<Class<? extends EventJS>> eventType;
    private final List<Consumer<EventJS>> listeners = new CopyOnWriteArrayList<>();

    EventHandler(EventGroup group, String name, Supplier<Class<? extends EventJS>> eventType) {
        this.group = group;
        this.name = name;
        this.eventType = eventType;
    }

    // Calls every registered handler in order; the event must be of the declared type.
    public void post(EventJS event) {
        Class<? extends EventJS> type = eventType.get();
        if (!type.isInstance(event)) {
            throw new IllegalArgumentException(group.getName() + "." + name + " takes " + type.getName() + ", got " + event);
        }
        for (Consumer<EventJS> l : listeners) l.accept(event);
    }

    // Host side: a script registers a handler, as `Group.event(e => ...)` does.
    public void listen(Consumer<EventJS> handler) {
        listeners.add(handler);
    }

    // Host side: drop every handler, as a script reload does.
    public void clearListeners() {
        listeners.clear();
    }
}
