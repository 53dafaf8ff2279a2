package app.events;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.firebase.inject.Provider;

/**
 * Lazily evaluates a set of {@link Provider}s.
 */
class LazySet<T> implements Provider<Set<T>> {

    // `resolved` stays null until the first `get()`; `sources` becomes null once it is resolved.
    private volatile Set<T> resolved;
    private volatile Set<Provider<T>> sources;

    /**
     * The intermediate cast needs providers to be a Set at runtime. Any other Collection fails
     * with ClassCastException.
     */
    static LazySet<?> create(Collection<Provider<?>> providers) {
        @SuppressWarnings("unchecked")
        Collection<Provider<Object>> asd = (Collection<Provider<Object>>) (Set<?>) providers;

        return new LazySet<>(asd);
    }

    LazySet(Collection<Provider<T>> sources) {
        this.resolved = null;
        // Sources are copied into a concurrent set, so duplicate providers collapse to one.
        this.sources = Collections.newSetFromMap(new ConcurrentHashMap<Provider<T>, Boolean>());
        this.sources.addAll(sources);
    }

    /** Evaluates all provider sources. */
    private synchronized void resolveAll() {
        // Results go into a set, so equal values from different providers appear once.
        for (Provider<T> source : sources) {
            resolved.add(source.get());
        }
        sources = null;
    }

    /**
     * Adds a provider; it is evaluated at once if the set is already resolved, else on the first
     * `get()`.
     */
    synchronized void addSource(Provider<T> provider) {

        // Sharing the lock with get() means a provider added during the first get() lands in
        // sources before resolution or in resolved after it.
        Set destination = resolved == null ? sources : resolved;

        final Object value;
        if (resolved == null) {
            value = provider;
        } else {
            value = provider.get();
        }
        destination.add(value);
    }

    @Override
    public Set<T> get() {
        if (resolved == null) {
            synchronized (this) {
                if (resolved == null) {
                    resolved = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
                    resolveAll();
                }
            }
        }
        // The view is live: values added later by addSource show through earlier returned sets.
        return Collections.unmodifiableSet(resolved);
    }
}
