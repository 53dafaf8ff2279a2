/*
 * Forwards connection events to the session held by the owning CastSessionManager, and on connect
 * also notifies its media manager. Every callback does nothing when the owner has no session. A
 * RemoteException from the session is logged and never rethrown, so a failed remote call cannot
 * stop the caller.
 */
package app.cast.framework;

import android.os.RemoteException;

import castapi.ConnectionCallbacksBase;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionCallbacks extends ConnectionCallbacksBase {
    final CastSessionManager owner;

    /**
     * The token argument is accepted but not kept.
     */
    ConnectionCallbacks(CastSessionManager castSessionManager, ConnectionAccessToken token) {
        this.owner = castSessionManager;
    }

    @Override // castapi.ConnectionCallbacksBase
    public final void onConnected() {
        CastSessionManager castSessionManager = this.owner;
        // With no session there is nothing to notify, so the early return also skips the media
        // manager.
        if (CastSessionManager.getSession(castSessionManager) == null) {
            return;
        }
        try {
            // The media manager hears about the connection before the session does, and only when
            // one exists.
            if (CastSessionManager.getMediaManager(castSessionManager) != null) {
                CastSessionManager.getMediaManager(castSessionManager).notifyConnected();
            }
            CastSessionManager.getSession(castSessionManager).onConnected(null);
        } catch (RemoteException e) {
            CastSessionManager.getLogger().logException(e, "Unable to call %s on %s.", "onConnected", ConnectionListener.class.getSimpleName());
        }
    }

    @Override // castapi.ConnectionCallbacksBase
    public final void onDisconnected(int i) {
        CastSessionManager castSessionManager = this.owner;
        if (CastSessionManager.getSession(castSessionManager) == null) {
            return;
        }
        try {
            // A disconnect reaches the session as a connection failure, with the code i wrapped in
            // a ConnectionResult. This is the same path onConnectionFailed takes, so the session
            // cannot tell the two apart.
            CastSessionManager.getSession(castSessionManager).onConnectionFailed(new ConnectionResult(i));
        } catch (RemoteException e) {
            CastSessionManager.getLogger().logException(e, "Unable to call %s on %s.", "onDisconnected", ConnectionListener.class.getSimpleName());
        }
    }

    @Override // castapi.ConnectionCallbacksBase
    public final void onConnectionFailed(int i) {
        CastSessionManager castSessionManager = this.owner;
        if (CastSessionManager.getSession(castSessionManager) == null) {
            return;
        }
        try {
            CastSessionManager.getSession(castSessionManager).onConnectionFailed(new ConnectionResult(i));
        } catch (RemoteException e) {
            CastSessionManager.getLogger().logException(e, "Unable to call %s on %s.", "onConnectionFailed", ConnectionListener.class.getSimpleName());
        }
    }

    @Override // castapi.ConnectionCallbacksBase
    public final void onConnectionSuspended(int i) {
        CastSessionManager castSessionManager = this.owner;
        if (CastSessionManager.getSession(castSessionManager) == null) {
            return;
        }
        try {
            // A suspension passes the raw reason code straight through, with no ConnectionResult
            // wrapping.
            CastSessionManager.getSession(castSessionManager).onConnectionSuspended(i);
        } catch (RemoteException e) {
            CastSessionManager.getLogger().logException(e, "Unable to call %s on %s.", "onConnectionSuspended", ConnectionListener.class.getSimpleName());
        }
    }
}
