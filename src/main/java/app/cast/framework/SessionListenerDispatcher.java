/*
 * Fans each CastApi.Listener event out to every listener registered on the owning
 * CastSessionManager. Each handler iterates over a fresh HashSet copy of the owner's listener
 * collection, so a listener that adds or removes listeners during its callback does not disturb
 * the loop in progress. Application disconnection is the only event that also changes the owner
 * itself, and it does so before any listener is told.
 */
package app.cast.framework;

import castapi.CastApi;

import com.google.android.gms.cast.ApplicationMetadata;

import java.util.HashSet;
import java.util.Iterator;

final class SessionListenerDispatcher extends CastApi.Listener {
    final CastSessionManager owner;

    /**
     * The token argument is accepted but not stored.
     */
    SessionListenerDispatcher(CastSessionManager castSessionManager, ListenerAccessToken token) {
        this.owner = castSessionManager;
    }

    @Override // castapi.CastApi.Listener
    public final void onActiveInputStateChanged(int i) {
        // Because of the HashSet copy, listeners are called in the set's hash order, not in the
        // order they registered.
        Iterator<CastApi.Listener> it = new HashSet(CastSessionManager.getListeners(this.owner)).iterator();
        while (it.hasNext()) {
            it.next().onActiveInputStateChanged(i);
        }
    }

    @Override // castapi.CastApi.Listener
    public final void onApplicationDisconnected(int i) {
        CastSessionManager castSessionManager = this.owner;
        // The owner first runs updateState and then handleState with the same code. Listeners are
        // notified only afterwards, so they see the owner after both steps.
        CastSessionManager.updateState(castSessionManager, i);
        castSessionManager.handleState(i);
        Iterator<CastApi.Listener> it = new HashSet(CastSessionManager.getListeners(this.owner)).iterator();
        while (it.hasNext()) {
            it.next().onApplicationDisconnected(i);
        }
    }

    @Override // castapi.CastApi.Listener
    public final void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        Iterator<CastApi.Listener> it = new HashSet(CastSessionManager.getListeners(this.owner)).iterator();
        while (it.hasNext()) {
            it.next().onApplicationMetadataChanged(applicationMetadata);
        }
    }

    @Override // castapi.CastApi.Listener
    public final void onApplicationStatusChanged() {
        Iterator<CastApi.Listener> it = new HashSet(CastSessionManager.getListeners(this.owner)).iterator();
        while (it.hasNext()) {
            it.next().onApplicationStatusChanged();
        }
    }

    @Override // castapi.CastApi.Listener
    public final void onStandbyStateChanged(int i) {
        Iterator<CastApi.Listener> it = new HashSet(CastSessionManager.getListeners(this.owner)).iterator();
        while (it.hasNext()) {
            it.next().onStandbyStateChanged(i);
        }
    }

    @Override // castapi.CastApi.Listener
    public final void onVolumeChanged() {
        Iterator<CastApi.Listener> it = new HashSet(CastSessionManager.getListeners(this.owner)).iterator();
        while (it.hasNext()) {
            it.next().onVolumeChanged();
        }
    }
}
