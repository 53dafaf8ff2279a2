/*
 * Reads the listener when the task runs, not when it is built, so a listener set or cleared in
 * between is honoured. With no listener set, the run does nothing.
 */
package app.ads.internal;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.gc_2;
import com.google.android.gms.internal.ads.o70;
import com.google.android.gms.internal.ads.w90;

/**
 * Passes a response to the listener of the controller's ad state, if one is set.
 */
final class AdResponseNotifier implements Runnable {

    private final AdController controller;
    private final o70 response;

    AdResponseNotifier(AdController controller, o70 response) {
        this.controller = controller;
        this.response = response;
    }

    @Override
    public final void run() {
        try {
            w90 listener = controller.adState.listener;
            if (listener != null) {
                listener.X4(response);
                // Reached only after X4 returns normally; if X4 throws a RemoteException,
                // onResponseLoaded is skipped and only the gc_2.g call runs.
                controller.onResponseLoaded(response.C());
            }
        } catch (RemoteException e) {
            gc_2.g("#007 Could not call remote method.", e);
        }
    }
}
