package app.events;

import com.google.firebase.inject.Provider;

/**
 * LazyValue is a synchronized lazy evaluator, i.e. a {@link Provider} that calls its
 * provider at most once, but lazily.
 */
public class LazyValue<T> implements Provider<T> {

    private static final Object UNINITIALIZED = new Object();

    private volatile Object value = UNINITIALIZED;

    private volatile Provider<T> provider;

    public LazyValue(Provider<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // The sentinel lets null be cached as a real result. The volatile read skips the lock once
        // a value is set.
        Object v = this.value;
        if (v == UNINITIALIZED) {
            synchronized (this) {
                v = this.value;
                if (v == UNINITIALIZED) {
                    v = this.provider.get();
                    this.value = v;
                    // If provider.get() throws, value stays UNINITIALIZED and the next get() calls
                    // the provider again.
                    this.provider = null; // We don't need the provider any more
                }
            }
        }
        return (T) v;
    }
}
