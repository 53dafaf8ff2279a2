package com.github.chrisbanes.photoview;

/**
 * Stand-in for chrisbanes PhotoView's scale listener (the library is not served): each change of
 * the zoom, by scaleFactor about the focus point in the view's pixels.
 */
public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
