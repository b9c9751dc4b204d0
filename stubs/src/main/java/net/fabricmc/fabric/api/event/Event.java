// Stand-in for Fabric Loader and Fabric API, which no registry here serves: only what GDrive Backup and the stand-in server call.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners of one event, called in the order they registered. */
public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** @param invoker makes the one listener that calls all of them */
    public Event(Function<List<T>, T> invoker) {
        this.invoker = invoker.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Forgets every listener, so a server started again in the same process loads its mods afresh. */
    public static void clearAll() {
        ALL.forEach(e -> e.listeners.clear());
    }
}
