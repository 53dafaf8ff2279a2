/*
 * Each call builds a new, empty LocalCache, so no state is shared between calls.
 */
package app.helpers;

import cache.LocalCache;

/**
 * Provides the uploads' local cache to the dependency graph.
 */
public final class UploadHelperFactory {
    public static LocalCache create() {
        return new LocalCache();
    }
}
