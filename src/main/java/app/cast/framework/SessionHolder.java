/*
 * Wraps a SessionRegistry supplied at construction and kept in a final field that is not exposed.
 */
package app.cast.framework;

import androidx.annotation.RecentlyNonNull;

public class SessionHolder {

    private final SessionRegistry delegate;

    public SessionHolder(@RecentlyNonNull SessionRegistry sessionRegistry) {
        this.delegate = sessionRegistry;
    }
}
