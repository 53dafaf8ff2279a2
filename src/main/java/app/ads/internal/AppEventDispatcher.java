/*
 * Looks up the sender by adKey when the task runs and passes it the request's F field cast to q70.
 * F must hold a q70 or null, or the cast throws ClassCastException. Only a RemoteException is
 * caught; it is passed to gc_2.g.
 */
package app.ads.internal;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.f8_2;
import com.google.android.gms.internal.ads.gc_2;
import com.google.android.gms.internal.ads.q70;

/**
 * Passes the request's payload to the sender registered under the given key.
 */
final class AppEventDispatcher implements Runnable {

    private final AdController controller;
    private final String adKey;
    private final f8_2 request;

    AppEventDispatcher(AdController controller, String adKey, f8_2 request) {
        this.controller = controller;
        this.adKey = adKey;
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            controller.adState.appEventSenders.get(adKey).i4((q70) request.F);
        } catch (RemoteException e) {
            gc_2.g("#007 Could not call remote method.", e);
        }
    }
}
