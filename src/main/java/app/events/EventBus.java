package app.events;

import events.Bus;
import events.Event;
import events.Publisher;
import events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Holds published events in a queue until drainPending runs, then hands each event to every
 * subscriber of its exact type on that subscriber's executor.
 */
class EventBus implements Publisher, Bus {

    /** Maps an event type to its subscribers and the executors they are notified on. */
    private final Map<Class<?>, ConcurrentHashMap<Subscriber<Object>, Executor>> listenersByType =
            new HashMap<>();

    /**
     * Holds published events until {@link #drainPending} is called; null from then on.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    private final Executor executor;

    EventBus(Executor executor) {
        this.executor = executor;
    }

    /**
     * Returns the live entry set of the concurrent map, not a copy. Iterating it outside the lock
     * will not throw if a subscriber registers meanwhile.
     */
    private synchronized Set<Map.Entry<Subscriber<Object>, Executor>> subscribersFor(
            Event<?> event) {
        Map<Subscriber<Object>, Executor> entries = this.listenersByType.get(event.eventType());
        return entries == null ? Collections.emptySet() : entries.entrySet();
    }

    private static void notifySubscriber(
            Map.Entry<Subscriber<Object>, Executor> subscriber, Event<?> event) {
        subscriber.getKey().onEvent(event);
    }

    @Override
    public void publish(Event<?> event) {
        // Null is rejected before queueing, so the pending queue never holds null.
        Preconditions.checkNotNull(event);
        // The check and the enqueue share the lock with drainPending's swap, so an event is either
        // queued before the swap or dispatched after it, never lost.
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        // Dispatch runs outside the lock, so an executor that runs tasks inline does not hold the
        // bus lock while a subscriber runs.
        for (Map.Entry<Subscriber<Object>, Executor> pair : this.subscribersFor(event)) {
            Executor subscriberExecutor = pair.getValue();
            subscriberExecutor.execute(() -> notifySubscriber(pair, event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> eventType, Subscriber<? super T> subscriber) {
        // Subscribers added here are notified on the executor given to the constructor.
        this.register(eventType, this.executor, subscriber);
    }

    /**
     * Publishes any events that have been held up to this point.
     *
     * <p>After calling this method, published events go straight to their subscribers' executors.
     */
    void drainPending() {
        // Only the first call finds a queue. Later calls do nothing.
        Collection<Event<?>> pending_copy = null;
        synchronized (this) {
            if (pendingEvents != null) {
                pending_copy = pendingEvents;
                pendingEvents = null;
            }
        }

        if (pending_copy != null) {
            // Events published by other threads during this loop go straight out and may reach
            // subscribers before older queued ones.
            for (Event<?> event : pending_copy) {
                this.publish(event);
            }
        }
    }

    /**
     * Registers a handler for events of {@code eventType}. They will be dispatched on {@code executor}.
     *
     * @param executor executor on which to dispatch subscriber events
     * @param subscriber handler where messages will be dispatched
     */
    public synchronized <T> void register(
            Class<T> eventType, Executor executor, Subscriber<? super T> subscriber) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        // Lookup is by exact class, so a subscriber for a supertype does not receive subtype
        // events.
        if (!this.listenersByType.containsKey(eventType)) {
            this.listenersByType.put(eventType, new ConcurrentHashMap<>());
        }

        @SuppressWarnings("unchecked")
        Subscriber<Object> objectSubscriber = (Subscriber<Object>) subscriber;
        // Registering the same subscriber again for a type replaces its executor rather than
        // adding a second entry.
        this.listenersByType.get(eventType).put(objectSubscriber, executor);
    }
}
