// Stand-in for Forge's IEventBus: listeners by event type, priority and cancellation; post delivers.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    void register(Object target);

    /** Delivers the event to every matching listener; true when it ended up canceled. */
    boolean post(Event event);
}
