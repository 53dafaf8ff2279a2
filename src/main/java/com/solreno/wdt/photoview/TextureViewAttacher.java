/*
 * Computes and applies transforms for a TextureView so its content fits the view according to an
 * ImageView.ScaleType and can then be zoomed. Three matrices share the work: baseMatrix holds the
 * fit from updateBaseMatrix, and suppMatrix gathers zoom and edge corrections. drawMatrix is their
 * concatenation, rebuilt by getDrawMatrix and pushed to the view by applyTransform.
 * updateBaseMatrix resets suppMatrix, so it discards earlier zoom. zoom scales suppMatrix, then
 * checkMatrixBounds shifts it so the content stays aligned inside the view. The view is held
 * weakly, and methods that need it skip their work once it is gone.
 */
package com.solreno.wdt.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class TextureViewAttacher {
    /**
     * zoom checks this limit before scaling, so one zoom-in step can pass it: a current scale of
     * 2.9 with a limit of 3 and a step of 1.5 ends at 4.35.
     */
    private final float maximumScale;
    private final ImageView.ScaleType scaleType;

    /**
     * Being a weak reference, this does not keep the view alive, so getView may return null at any
     * time.
     */
    private WeakReference<View> viewReference;

    private final Matrix baseMatrix;
    private final Matrix drawMatrix;
    /**
     * Starts as identity and is reset by resetMatrix; only zoom and checkMatrixBounds post changes
     * to it.
     */
    private final Matrix suppMatrix;
    /**
     * getDisplayRect reuses this rect for every result, so each call overwrites the rect returned
     * by the previous call.
     */
    private final RectF displayRect;
    /**
     * Scratch buffer for the nine values that Matrix.getValues writes, reused by getMatrixValue.
     */
    private final float[] matrixValues;

    /**
     * The view's transform changes only when checkMatrixBounds found a view and a display rect;
     * otherwise the old transform stays.
     */
    private final void updateMatrix() {
        boolean changed = checkMatrixBounds();

        if (changed) {
            applyTransform(getDrawMatrix());
        }
    }

    // Translates the supplementary matrix so the content stays aligned inside the view
    private final boolean checkMatrixBounds() {
        View view = getView();

        if (view != null) {
            Matrix matrix = this.getDrawMatrix();
            RectF rect = this.getDisplayRect(matrix);
            if (rect != null) {
                float height = rect.height();
                float width = rect.width();
                int viewHeight = this.getContentHeight(view);
                float deltaX = 0.0F;
                float deltaY;
                float offset;
                // Content shorter than the view is pinned per scaleType; CENTER_INSIDE centres it
                // as the default does.
                if (height <= (float) viewHeight) {
                    switch (this.scaleType) {
                        case FIT_START:
                            offset = rect.top;
                            deltaY = -offset;
                            break;
                        case FIT_END:
                            offset = (float) viewHeight - height;
                            float top = rect.top;
                            deltaY = offset - top;
                            break;
                        default:
                            // Example: content height 1000 and rect height 600 with top 100 give
                            // offset 200 and deltaY 100, moving the top to 200.
                            offset = ((float) viewHeight - height) / 2.0F;
                            top = rect.top;
                            deltaY = offset - top;
                    }
                } else {
                    // Taller content closes a gap at the top by moving up, otherwise closes a gap
                    // at the bottom by moving down. For example, viewHeight 1000 and bottom 900
                    // give deltaY 100; with no gap nothing moves.
                    float edge = rect.top;
                    if (edge > 0.0F) {
                        deltaY = -edge;
                    } else {
                        edge = rect.bottom;
                        if (!(edge < (float) viewHeight)) {
                            deltaY = 0.0F;
                        } else {
                            deltaY = (float) viewHeight - edge;
                        }
                    }
                }

                int viewWidth = this.getContentWidth(view);
                if (width <= (float) viewWidth) {
                    switch (this.scaleType) {
                        case FIT_START:
                            deltaX = -rect.left;
                            break;
                        case FIT_END:
                            offset = (float) viewWidth - width;
                            deltaX = offset - rect.left;
                            break;
                        default:
                            offset = ((float) viewWidth - width) / 2.0F;
                            deltaX = offset - rect.left;
                    }
                } else {
                    // Wider content gets the same edge-gap correction as the vertical case, using
                    // left and right.
                    deltaX = rect.left;
                    if (deltaX > 0.0F) {
                        deltaX = -deltaX;
                    } else {
                        deltaX = rect.right;
                        if (deltaX < (float) viewWidth) {
                            deltaX = (float) viewWidth - deltaX;
                        } else {
                            deltaX = 0.0F;
                        }
                    }
                }

                // The shift is posted after the existing zoom, so it is in view coordinates; the
                // method returns true whenever a rect was found, even if both deltas are zero.
                this.suppMatrix.postTranslate(deltaX, deltaY);
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the view's full bounds, from the origin to width by height and ignoring padding,
     * through the matrix; returns null once the view is gone.
     */
    private final RectF getDisplayRect(Matrix matrix) {
        RectF rect = null;

        View view = getView();
        if (view != null) {
            int width = view.getWidth();
            int height = view.getHeight();
            displayRect.set(0.0F, 0.0F, (float) width, (float) height);
            matrix.mapRect(displayRect);
            rect = displayRect;
        }

        return rect;
    }

    /**
     * The base transform comes first and the supplementary one is applied after it, so zoom and
     * shifts act on the already fitted content; the shared instance is returned.
     */
    private final Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private final View getView() {
        return viewReference.get();
    }

    private final int getContentHeight(View view) {
        return view == null
                ? 0
                : view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    private final int getContentWidth(View view) {
        return view == null
                ? 0
                : view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
    }

    /**
     * pos follows the Matrix.getValues order, where 0 is MSCALE_X and 3 is MSKEW_Y.
     */
    private final float getMatrixValue(Matrix matrix, int pos) {
        matrix.getValues(matrixValues);
        return matrixValues[pos];
    }

    /**
     * Drops all zoom and shifts, pushes the bare base transform, then runs the bounds check.
     */
    private final void resetMatrix() {
        suppMatrix.reset();
        applyTransform(getDrawMatrix());
        checkMatrixBounds();
    }

    /**
     * Example with ratio 1, a 1000 by 500 container and 2000 by 500 content: the ratios are 0.5
     * and 1, so scale is 0.5. Dividing by each ratio gives scaleX 1 and scaleY 0.5, relative to
     * the container.
     */
    private final void scaleFit(float ratio, float containerWidth, float containerHeight, int contentWidth, int contentHeight, TextureScaleType type) {
        float widthRatio = containerWidth / (float) contentWidth;
        float heightRatio = containerHeight / (float) contentHeight;
        float scale = ratio * Math.min(widthRatio, heightRatio);
        alignScale(containerWidth, containerHeight, scale / widthRatio, scale / heightRatio, type);
    }

    private final void setScale(float scaleX, float scaleY, float offsetX, float offsetY) {
        baseMatrix.setScale(scaleX, scaleY, offsetX, offsetY);
    }

    private final void alignScale(float containerWidth, float containerHeight, float scaleX, float scaleY, TextureScaleType type) {
        float pivotX;
        float pivotY;
        switch (type) {
            case LEFT_TOP:
                pivotX = 0.0F;
                pivotY = 0.0F;
                break;
            case CENTER_TOP:
                pivotX = containerWidth /= 2.0F;
                pivotY = 0.0F;
                break;
            // CENTER halves the width and falls through to RIGHT_CENTER, which halves the height,
            // so a 1000 by 500 container pivots at 500, 250.
            case CENTER:
                containerWidth /= (float) 2;
            case RIGHT_CENTER:
                pivotX = containerWidth;
                pivotY = containerHeight /= (float) 2;
                break;
            case CENTER_BOTTOM:
                pivotX = containerWidth /= 2.0F;
                pivotY = containerHeight;
                break;
            case RIGHT_TOP:
                pivotX = containerWidth;
                pivotY = 0.0F;
                break;
            case RIGHT_BOTTOM:
                pivotX = containerWidth;
                pivotY = containerHeight;
                break;
            default:
                return;
        }

        setScale(scaleX, scaleY, pivotX, pivotY);
    }

    /**
     * Example with ratio 1: 400 by 300 content in a 1000 by 600 container gives scales 0.4 and 0.5
     * around the centre, and content larger than the container gives values above 1.
     */
    private final void scaleToCenter(float ratio, float containerWidth, float containerHeight, int contentWidth, int contentHeight) {
        float scaleX = (float) contentWidth * ratio / containerWidth;
        float scaleY = (float) contentHeight * ratio / containerHeight;
        alignScale(containerWidth, containerHeight, scaleX, scaleY, TextureScaleType.CENTER);
    }

    /**
     * The view must be a TextureView, or this cast throws ClassCastException.
     */
    private final void applyTransform(Matrix matrix) {
        View view = this.getView();
        if (view != null) {
            TextureView textureView = (TextureView) view;
            textureView.setTransform(matrix);
            textureView.invalidate();
        }
    }

    public final void zoom(float scale, float pivotX, float pivotY) {
        // Takes the length of the x column from values 0 and 3, so an unrotated scale of 2 gives 0
        // and 2 and a current scale of 2.
        float currentScale = (float) Math.sqrt(
                (float) Math.pow(
                        this.getMatrixValue(this.suppMatrix, 0),
                        2.0D
                ) + (float) Math.pow(
                        this.getMatrixValue(suppMatrix, 3),
                        2.0D
                )
        );

        // Zooming in stops at the maximum scale; zooming out is always allowed
        if (currentScale < this.maximumScale || scale < 1.0F) {
            suppMatrix.postScale(scale, scale, pivotX, pivotY);
            updateMatrix();
        }
    }

    /**
     * contentWidth and contentHeight must be in the same pixel units as the view's padded content
     * area; the final resetMatrix discards any zoom.
     */
    public final void updateBaseMatrix(int contentWidth, int contentHeight, float scaleFactor) {
        View view = getView();

        if (view == null) {
            return;
        }
        int width = getContentWidth(view);
        int height = getContentHeight(view);

        switch (scaleType) {
            // A unit scale from the top-left corner means the base adds no scaling.
            case FIT_XY:
                alignScale(
                        (float) width,
                        (float) height,
                        1.0F,
                        1.0F,
                        TextureScaleType.LEFT_TOP
                );
                break;
            case FIT_START:
                scaleFit(
                        scaleFactor,
                        (float) width,
                        (float) height,
                        contentWidth,
                        contentHeight,
                        TextureScaleType.LEFT_TOP
                );
                break;
            case FIT_END:
                scaleFit(
                        scaleFactor,
                        (float) width,
                        (float) height,
                        contentWidth,
                        contentHeight,
                        TextureScaleType.RIGHT_BOTTOM
                );
                break;
            case FIT_CENTER:
                scaleFit(
                        scaleFactor,
                        (float) width,
                        (float) height,
                        contentWidth,
                        contentHeight,
                        TextureScaleType.CENTER
                );
                break;
            // Content that fits in both directions is shown at its own size, as in the default
            // case; larger content is shrunk to fit, as with FIT_CENTER.
            case CENTER_INSIDE:
                if (contentWidth <= width
                        && contentHeight <= height) {
                    scaleToCenter(
                            scaleFactor,
                            (float) width,
                            (float) height,
                            contentWidth,
                            contentHeight
                    );
                } else {
                    scaleFit(
                            scaleFactor,
                            (float) width,
                            (float) height,
                            contentWidth,
                            contentHeight,
                            TextureScaleType.CENTER
                    );
                }
                break;
            // Every other scale type, including CENTER and CENTER_CROP, shows the content at its
            // own size around the centre.
            default:
                scaleToCenter(
                        scaleFactor,
                        (float) width,
                        (float) height,
                        contentWidth,
                        contentHeight
                );
        }

        resetMatrix();
    }

    /**
     * The view must be a TextureView because applyTransform casts it; the three matrices start as
     * identity.
     */
    public TextureViewAttacher(View view, float maximumScale, ImageView.ScaleType scaleType) {
        super();

        this.maximumScale = maximumScale;
        this.scaleType = scaleType;
        this.viewReference = new WeakReference<>(view);
        this.baseMatrix = new Matrix();
        this.drawMatrix = new Matrix();
        this.suppMatrix = new Matrix();
        this.displayRect = new RectF();
        this.matrixValues = new float[9];
    }

    /**
     * Names which point of the container alignScale uses as the pivot, the point that stays fixed
     * while scaling.
     */
    public enum TextureScaleType {
        LEFT_TOP,
        CENTER_TOP,
        CENTER,
        CENTER_BOTTOM,
        RIGHT_TOP,
        RIGHT_CENTER,
        RIGHT_BOTTOM
    }

}
