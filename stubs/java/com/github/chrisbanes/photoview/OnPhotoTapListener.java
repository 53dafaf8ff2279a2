package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in for chrisbanes PhotoView's photo-tap listener (the library is not served): a tap on
 * the photo, at x and y as fractions (0 to 1) of the photo's shown width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
