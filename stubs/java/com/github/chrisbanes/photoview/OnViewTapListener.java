package com.github.chrisbanes.photoview;

import android.view.View;

/**
 * Stand-in for chrisbanes PhotoView's view-tap listener (the library is not served): a tap on the
 * view beside the photo, at x and y in the view's pixels.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
