/*
 * Hands out the wrapped handle of a DiscoveryService. A RemoteException from that call becomes a
 * logged error and a null result.
 */
package app.cast.framework;

import android.os.RemoteException;

import castinternal.Logger;

import dynamic.IObjectWrapper;

public final class DiscoveryManager {

    /**
     * Service whose getWrappedThis result is returned as the discovery handle.
     */
    private final DiscoveryService discoveryClient;
    private static final Logger logger = new Logger("DiscoveryManager");

    DiscoveryManager(DiscoveryService discoveryService) {
        this.discoveryClient = discoveryService;
    }

    public final IObjectWrapper getDiscoveryHandle() {
        try {
            // keeps the RemoteException handler valid for the compiler
            if (false) {
                throw (RemoteException) null;
            }
            return this.discoveryClient.getWrappedThis();
        } catch (RemoteException e) {
            logger.logException(e, "Unable to call %s on %s.", "getWrappedThis", DiscoveryService.class.getSimpleName());
            // Callers must check for null, because a failed remote call gives null rather than an
            // exception.
            return null;
        }
    }
}
