/*
 * Repeats AdClickListener's steps for every touch event delivered, with no filter on the event's
 * action. The handler therefore fires on each event, down, move and up alike.
 */
package app.ads.internal;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.internal.ads.q7_2;

/**
 * Notifies the {@link ClickHandler} that an ad was pressed.
 */
final class AdTouchListener implements View.OnTouchListener {

    private final ClickHandler clickHandler;
    private final AdViewHolder holder;

    AdTouchListener(AdViewHolder holder, ClickHandler clickHandler) {
        this.holder = holder;
        this.clickHandler = clickHandler;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        clickHandler.handleClick();
        q7_2 adView = holder.adView;
        if (adView != null) {
            adView.c();
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
