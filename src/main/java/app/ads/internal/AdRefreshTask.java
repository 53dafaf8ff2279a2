/*
 * Performs a scheduled refresh for an ad handler that is held only through a weak reference, so
 * the task does nothing once that handler has been collected. It clears the scheduler's pending
 * flag on every run. It then refreshes with the scheduler's stored request when the handler
 * reports itself visible, or hands the skip to gc_2.h and the visibility logger otherwise.
 */
package app.ads.internal;

import com.google.android.gms.internal.ads.gc_2;
import com.google.android.gms.internal.ads.zzjj;

import java.lang.ref.WeakReference;

final class AdRefreshTask implements Runnable {

    private final AdRefreshScheduler scheduler;
    private final WeakReference adRef;

    AdRefreshTask(AdRefreshScheduler scheduler, WeakReference adRef) {
        this.scheduler = scheduler;
        this.adRef = adRef;
    }

    @Override
    public final void run() {
        scheduler.refreshScheduled = false;
        AdVisibilityHandler adHandler = (AdVisibilityHandler) adRef.get();
        if (adHandler != null) {
            zzjj request = scheduler.adRequest;
            if (adHandler.isVisible(request)) {
                adHandler.refreshAd(request);
            } else {
                gc_2.h("Ad is not visible. Not refreshing ad.");
                adHandler.visibilityLogger.logNotVisible(request);
            }
        }
    }

}
