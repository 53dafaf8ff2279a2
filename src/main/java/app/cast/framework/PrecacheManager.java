/*
 * Stores the CastOptions, SessionRegistry and InternalCastClient given to its constructor,
 * alongside a logger tagged PrecacheManager.
 */
package app.cast.framework;

import castinternal.InternalCastClient;
import castinternal.Logger;

import com.google.android.gms.cast.framework.CastOptions;

public class PrecacheManager {
    private final Logger logger = new Logger("PrecacheManager");
    private final CastOptions castOptions;
    private final SessionRegistry sessionRegistry;
    private final InternalCastClient castClient;

    /**
     * Arguments are stored exactly as given, with no null checks.
     */
    public PrecacheManager(CastOptions castOptions, SessionRegistry sessionRegistry, InternalCastClient castClient) {
        this.castOptions = castOptions;
        this.sessionRegistry = sessionRegistry;
        this.castClient = castClient;
    }
}
