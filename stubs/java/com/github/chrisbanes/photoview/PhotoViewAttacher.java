package com.github.chrisbanes.photoview;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Stand-in for chrisbanes PhotoView's attacher (the library is not served). It shows the image by
 * a base matrix, which fits the drawable into the view by the scale type, followed by a zoom and
 * pan matrix. A pinch, a double tap (in to half way between the minimum and maximum scale, or back
 * out) or setScale zooms within [minimum, maximum], and each step is reported to the scale
 * listener; a drag pans the zoomed image, kept over the view's edges. A tap on the photo goes to
 * the photo-tap listener, beside it to the view-tap listener; a long press to the long-click
 * listener. While zoomed, the photo keeps its touches from the parents.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private final ImageView view;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float minimumScale = 1f;
    private float maximumScale = 3f;
    private int zoomDuration = 200;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;
    private OnScaleChangedListener scaleChangeListener;
    private View.OnLongClickListener longClickListener;

    public PhotoViewAttacher(ImageView imageView) {
        view = imageView;
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
        gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    if (photoTapListener != null) {
                        photoTapListener.onPhotoTap(view, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    }
                } else if (viewTapListener != null) {
                    viewTapListener.onViewTap(view, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float middle = (minimumScale + maximumScale) / 2;
                setScale(getScale() < middle ? middle : minimumScale, e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) longClickListener.onLongClick(view);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!scaling.isInProgress()) {
                    suppMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
        scaling = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent parent = v.getParent();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > minimumScale);
        }
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) update();
    }

    /** Fits the drawable anew; the zoom stays (a sharper copy of the photo shows at the same zoom). */
    public void update() {
        Drawable drawable = view.getDrawable();
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        baseMatrix.reset();
        if (drawable != null && width > 0 && height > 0) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF box = new RectF(0, 0, width, height);
            float fill = Math.max(width / image.width(), height / image.height());
            switch (scaleType) {
                case CENTER:
                    baseMatrix.postTranslate((width - image.width()) / 2, (height - image.height()) / 2);
                    break;
                case CENTER_CROP:
                    baseMatrix.postScale(fill, fill);
                    baseMatrix.postTranslate((width - image.width() * fill) / 2, (height - image.height() * fill) / 2);
                    break;
                case CENTER_INSIDE:
                    float inside = Math.min(1f, Math.min(width / image.width(), height / image.height()));
                    baseMatrix.postScale(inside, inside);
                    baseMatrix.postTranslate((width - image.width() * inside) / 2, (height - image.height() * inside) / 2);
                    break;
                case FIT_XY:
                    baseMatrix.setRectToRect(image, box, Matrix.ScaleToFit.FILL);
                    break;
                case FIT_START:
                    baseMatrix.setRectToRect(image, box, Matrix.ScaleToFit.START);
                    break;
                case FIT_END:
                    baseMatrix.setRectToRect(image, box, Matrix.ScaleToFit.END);
                    break;
                default:
                    baseMatrix.setRectToRect(image, box, Matrix.ScaleToFit.CENTER);
            }
        }
        apply();
    }

    /** The zoom: the length of the zoom matrix's mapped x axis. */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /** Zooms to scale (kept within the bounds) about the focus, over the zoom duration when animated. */
    public void setScale(float scale, float focusX, float focusY, boolean animate) {
        float target = Math.max(minimumScale, Math.min(maximumScale, scale));
        if (!animate || zoomDuration <= 0) {
            scaleBy(target / getScale(), focusX, focusY);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration(zoomDuration);
        animator.addUpdateListener(a -> scaleBy((Float) a.getAnimatedValue() / getScale(), focusX, focusY));
        animator.start();
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(minimumScale, Math.min(maximumScale, scale * factor));
        if (target == scale) return;
        factor = target / scale;
        suppMatrix.postScale(factor, factor, focusX, focusY);
        apply();
        if (scaleChangeListener != null) scaleChangeListener.onScaleChange(factor, focusX, focusY);
    }

    /** The drawable's bounds as shown, or null without a drawable. */
    private RectF getDisplayRect() {
        Drawable drawable = view.getDrawable();
        if (drawable == null) return null;
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /** Keeps the image over the view's edges (placed by the scale type where it is smaller) and shows it. */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float width = view.getWidth(), height = view.getHeight();
            float dx = rect.width() <= width ? align(width - rect.width()) - rect.left
                    : rect.left > 0 ? -rect.left : rect.right < width ? width - rect.right : 0;
            float dy = rect.height() <= height ? align(height - rect.height()) - rect.top
                    : rect.top > 0 ? -rect.top : rect.bottom < height ? height - rect.bottom : 0;
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        view.setImageMatrix(rect == null ? baseMatrix : drawMatrix);
    }

    private float align(float room) {
        return scaleType == ImageView.ScaleType.FIT_START ? 0 : scaleType == ImageView.ScaleType.FIT_END ? room : room / 2;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType type) {
        if (type != ImageView.ScaleType.MATRIX) {
            scaleType = type;
            update();
        }
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public void setMinimumScale(float scale) {
        minimumScale = scale;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public void setMaximumScale(float scale) {
        maximumScale = scale;
    }

    public void setZoomTransitionDuration(int milliseconds) {
        zoomDuration = milliseconds;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleChangeListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }
}
