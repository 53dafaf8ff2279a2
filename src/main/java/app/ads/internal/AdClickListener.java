/*
 * On each click the shared click handler runs first; then the holder's ad view is read at that
 * moment, not at construction, and its c() is called only when one is set.
 */
package app.ads.internal;

import android.view.View;

import com.google.android.gms.internal.ads.q7_2;

/**
 * Notifies the {@link ClickHandler} that an ad was pressed.
 */
final class AdClickListener implements View.OnClickListener {

    private final ClickHandler clickHandler;
    private final AdViewHolder holder;

    AdClickListener(AdViewHolder holder, ClickHandler clickHandler) {
        this.holder = holder;
        this.clickHandler = clickHandler;
    }

    @Override
    public final void onClick(View v) {
        clickHandler.handleClick();
        q7_2 adView = holder.adView;
        if (adView != null) {
            adView.c();
        }
    }
}
