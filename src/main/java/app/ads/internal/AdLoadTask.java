/*
 * Runs a deferred load attempt under the loader's lock. It either calls performLoad with the
 * request or, when canLoad is false, reports error code 1 for it. Holding the lock keeps the check
 * and the action together.
 */
package app.ads.internal;

import com.google.android.gms.internal.ads.zzjj;

final class AdLoadTask implements Runnable {

    private final AdLoader adLoader;
    private final zzjj request;

    AdLoadTask(AdLoader adLoader, zzjj request) {
        this.adLoader = adLoader;
        this.request = request;
    }

    @Override
    public final void run() {
        synchronized (adLoader.lock) {
            if (adLoader.canLoad()) {
                adLoader.performLoad(request);
            } else {
                adLoader.performLoadError(request, 1);
            }
        }
    }

}
