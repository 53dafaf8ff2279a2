/*
 * Reports a failed load later, on whatever thread runs it. It takes the loader's lock and passes
 * the saved request and error code to performLoadError, so the report cannot interleave with other
 * code synchronized on that lock.
 */
package app.ads.internal;

import com.google.android.gms.internal.ads.zzjj;

final class AdLoadErrorTask implements Runnable {

    private final AdLoader adLoader;
    private final zzjj request;
    private final int errorCode;

    AdLoadErrorTask(AdLoader adLoader, zzjj request, int errorCode) {
        this.adLoader = adLoader;
        this.request = request;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        synchronized (adLoader.lock) {
            adLoader.performLoadError(request, errorCode);
        }
    }

}
