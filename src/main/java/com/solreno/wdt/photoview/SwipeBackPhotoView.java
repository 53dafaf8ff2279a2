/*
 * Wraps a LivePhotoView in a SwipeBackLayout inside this RelativeLayout and forwards image, zoom
 * and activity settings straight to the content view. The constructor creates the
 * PhotoEventDispatcher first and hands it to the LivePhotoView, so the content view and the swipe
 * listener emit through the same dispatcher. setupSwipeListener must run after the view has its
 * React id, because it binds the content view to getId() at that moment. Only after that binding
 * does it install the swipe callback.
 */
package com.solreno.wdt.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.ReadableMap;

@SuppressLint("ViewConstructor")
public final class SwipeBackPhotoView extends RelativeLayout {
    /**
     * Fraction of the swipe anchor above which onSwipe dispatches event code 8. For example, 0.35
     * passes, but 0.30 itself does not because the test is strictly greater.
     */
    private final float swipeThreshold = 0.30f;

    private final LivePhotoView contentView;

    private final PhotoEventDispatcher photoView;

    private SwipeBackLayout swipeBackLayout;

    public SwipeBackPhotoView(Context context) {
        super(context);

        swipeBackLayout = new SwipeBackLayout(context);
        photoView = new PhotoEventDispatcher(context);
        contentView = new LivePhotoView(context, photoView);
        // The nesting ends up as this view > swipeBackLayout > contentView, so the swipe layout is
        // the only direct child of this view.
        swipeBackLayout.addView(contentView);
        addView(swipeBackLayout);
    }

    /**
     * These static accessors let the anonymous listener in setupSwipeListener reach the private
     * fields through the outer instance.
     */
    public static final PhotoEventDispatcher getPhotoView(SwipeBackPhotoView view) {
        return view.photoView;
    }

    public static final float getSwipeThreshold(SwipeBackPhotoView view) {
        return view.swipeThreshold;
    }

    public final void applyZoom(float zoom, boolean zoomToPoint) {
        this.contentView.zoomTo(zoom, zoomToPoint);
    }

    public final void setActive(boolean active) {
        this.contentView.setActive(active);
    }

    public final void setActualImageScaleType(ImageView.ScaleType value) {
        contentView.setActualImageScaleType(value);
    }

    public final void setMaximumZoomScale(float maximumZoomScale) {
        this.contentView.setMaximumZoomScale(maximumZoomScale);
    }

    public final void setMinimumZoomScale(float minimumZoomScale) {
        this.contentView.setMinimumZoomScale(minimumZoomScale);
    }

    public final void setSource(ReadableMap source) {
        contentView.setSource(source);
    }

    public final void setZoomTransitionDuration(int zoomTransitionDuration) {
        this.contentView.setZoomTransitionDuration(zoomTransitionDuration);
    }

    // sets up the swipe listener that stops the parent from intercepting touches
    // and reports when the swipe passes the threshold
    public final void setupSwipeListener() {
        // bind the content view to this view's id
        this.contentView.bindToReactTag(this.getId());

        this.swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.OnSwipeBackListener(){

            @Override
            public void onSwipe(float fractionAnchor) {
                ViewParent parent = SwipeBackPhotoView.this.getParent();
                // keep the parent from intercepting touches while swiping
                parent.requestDisallowInterceptTouchEvent(fractionAnchor > 0.0f);

                // notify once the swipe passes the threshold
                if(fractionAnchor > SwipeBackPhotoView.getSwipeThreshold(SwipeBackPhotoView.this)) {
                   // This runs on every callback above the threshold, so one continued swipe can
                   // dispatch the event several times. The payload is always null.
                   SwipeBackPhotoView.getPhotoView(SwipeBackPhotoView.this).dispatchPhotoEvent(8, null);
                }

            }

        });
    }
}
