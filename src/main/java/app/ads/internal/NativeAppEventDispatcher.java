/*
 * Unlike AppEventDispatcher, the key here comes from the event itself through J(), read when the
 * task runs, and the event object goes unchanged to that sender's i4. A RemoteException from i4 is
 * caught and passed to gc_2.g rather than thrown out of run.
 */
package app.ads.internal;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.gc_2;
import com.google.android.gms.internal.ads.p90;

/**
 * Passes an event to the sender registered under the event's own key.
 */
final class NativeAppEventDispatcher implements Runnable {

    private final AdController controller;
    private final p90 appEvent;

    NativeAppEventDispatcher(AdController controller, p90 appEvent) {
        this.controller = controller;
        this.appEvent = appEvent;
    }

    @Override
    public final void run() {
        try {
            String adKey = appEvent.J();
            controller.adState.appEventSenders.get(adKey).i4(appEvent);
        } catch (RemoteException e) {
            gc_2.g("#007 Could not call remote method.", e);
        }
    }
}
