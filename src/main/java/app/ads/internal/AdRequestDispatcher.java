package app.ads.internal;

import com.google.android.gms.internal.ads.f8_2;

/**
 * Hands a new request built from the holder's context to the holder's client.
 */
final class AdRequestDispatcher implements Runnable {

    private final AdViewHolder holder;

    AdRequestDispatcher(AdViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Builds a fresh request on each run from the context alone; every other argument is null.
        holder.adLoaderClient.loadAd(new f8_2(holder.context, null, null, null, null, null, null, null));
    }
}
