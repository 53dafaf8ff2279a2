/*
 * Positions a TextureView's content with a transform built in two layers: baseMatrix fits the
 * content to the view by ImageView scale type, and suppMatrix holds the user's zoom and pan on
 * top. updateBaseMatrix must run first, once the view is measured and the content size is known,
 * and it clears any zoom. zoom then post-scales suppMatrix around a focus point, and
 * checkMatrixBounds adds a translation that pulls the mapped content back inside the view before
 * the combined matrix is set. The view is held weakly, so each step does nothing once it is gone.
 */
package com.solreno.wdt.photoview

import android.graphics.Matrix
import android.graphics.RectF
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** TextureView 变换附加器 */

class TextureViewAttacher(view: View, private val maxScale: Float, private val scaleType: ImageView.ScaleType) {

    // 附加的View
    private var viewReference: WeakReference<View>
    // 基本变换矩阵
    private val baseMatrix: Matrix = Matrix()
    // 绘图矩阵
    private val drawMatrix: Matrix = Matrix()
    // 支持矩阵
    private val suppMatrix: Matrix = Matrix()
    // 显示区域
    private val displayRect: RectF = RectF()
    // 矩阵数值
    private val matrixValues: FloatArray = FloatArray(9)

    /**
     * Names the pivot alignImage scales baseMatrix around; LEFT_TOP keeps the top-left corner
     * fixed, CENTER shrinks toward the middle, RIGHT_BOTTOM toward the bottom-right corner.
     */
    enum class TextureScaleType {
        LEFT_TOP,
        CENTER_TOP,
        CENTER,
        CENTER_BOTTOM,
        RIGHT_TOP,
        RIGHT_CENTER,
        RIGHT_BOTTOM,
    }

    init {
        this.viewReference = WeakReference(view)
    }


    /** 检查边界并应用矩阵 */
    private fun checkAndDisplayMatrix() {
        // Applies only when the view is still present, since checkMatrixBounds returns false
        // otherwise.
        if (checkMatrixBounds()) applyMatrix(getDrawMatrix())
    }

    /** 获取展示区域 */
    private fun getDisplayRect(matrix: Matrix): RectF? {
        val view: View? = getView()
        if (view != null) {
            // Starts from the full view size, not the content size, because a TextureView
            // transform acts on content already stretched to the view.
            displayRect.set(0.0f, 0.0f, view.width.toFloat(), view.height.toFloat())
            matrix.mapRect(displayRect)
            // The same RectF is reused on every call, so callers must not keep it.
            return displayRect
        }
        return null
    }

    /** 获取绘图矩阵 */
    private fun getDrawMatrix(): Matrix {
        // Base fit first, then the user's zoom and pan, so zoom works in view coordinates.
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(this.suppMatrix)
        return drawMatrix
    }

    /** 获取矩阵中指定项的数值 */
    private fun getValue(matrix: Matrix, index: Int): Float {
        matrix.getValues(matrixValues)
        return matrixValues[index]
    }

    /** 重置 */
    private fun resetMatrix() {
        suppMatrix.reset()
        applyMatrix(getDrawMatrix())
        checkMatrixBounds()
    }

    /** 缩放适合 */
    private fun scaleToFit(scale: Float, viewWidth: Float, viewHeight: Float, drawableWidth: Int, drawableHeight: Int, type: TextureScaleType) {
        // Example: a 1000x2000 view and 500x500 content give widthScale 2 and heightScale 4; with
        // scale 1 minScale is 2, so scaleX is 1 and scaleY 0.5, squeezing the view-sized texture
        // to 1000x1000 and restoring the square aspect.
        val widthScale = viewWidth / drawableWidth
        val heightScale = viewHeight / drawableHeight
        val minScale = scale * min(widthScale, heightScale)
        alignImage(viewWidth, viewHeight, minScale / widthScale, minScale / heightScale, type)
    }

    /** 对齐 */
    private fun alignImage(viewWidth: Float, viewHeight: Float, scaleX: Float, scaleY: Float, type: TextureScaleType) {
        when (type) {
            TextureScaleType.LEFT_TOP -> setScale(scaleX, scaleY, 0.0f, 0.0f)
            TextureScaleType.CENTER_TOP -> {
                val centerX = viewWidth / 2.0f
                setScale(scaleX, scaleY, centerX, 0.0f)
            }

            TextureScaleType.CENTER -> {
                val centerX = viewWidth / 2.0f
                val centerY = viewHeight / 2.0f
                setScale(scaleX, scaleY, centerX, centerY)
            }

            TextureScaleType.CENTER_BOTTOM -> {
                val centerX = viewWidth / 2.0f
                setScale(scaleX, scaleY, centerX, viewHeight)
            }

            TextureScaleType.RIGHT_TOP -> setScale(scaleX, scaleY, viewWidth, 0.0f)
            TextureScaleType.RIGHT_CENTER -> setScale(scaleX, scaleY, viewWidth, viewHeight / 2.0f)
            TextureScaleType.RIGHT_BOTTOM -> setScale(scaleX, scaleY, viewWidth, viewHeight)
        }
    }

    /** 检查矩阵 */
    private fun checkMatrixBounds(): Boolean {
        // Returns false without moving anything when the view is gone.
        val view = getView() ?: return false

        val rectF = getDisplayRect(getDrawMatrix()) ?: return false
        val rectHeight = rectF.height()
        val rectWidth = rectF.width()

        val viewHeight = getViewHeight(view).toFloat()

        // Content no taller than the view is aligned by scale type; taller content only has a gap
        // at its top or bottom edge closed. Example: view 1000, content top -50 and height 950
        // centres by (1000-950)/2+50 = 75; content top 50 and height 1200 moves by -50.
        val translateY: Float = if (rectHeight <= viewHeight) {
            when (scaleType) {
                ImageView.ScaleType.FIT_START -> -rectF.top
                ImageView.ScaleType.FIT_END -> viewHeight - rectHeight - rectF.top
                ImageView.ScaleType.CENTER_INSIDE -> (viewHeight - rectHeight) / 2 - rectF.top
                else -> (viewHeight - rectHeight) / 2 - rectF.top
            }
        } else if (rectF.top > 0) {
            -rectF.top
        } else if (rectF.bottom < viewHeight) {
            viewHeight - rectF.bottom
        } else {
            0f
        }

        val viewWidth = getViewWidth(view).toFloat()

        // Horizontal rules match the vertical ones; CENTER_INSIDE falls into the centring branch
        // here.
        val translateX: Float = if (rectWidth <= viewWidth) {
            when (scaleType) {
                ImageView.ScaleType.FIT_START -> -rectF.left
                ImageView.ScaleType.FIT_END -> viewWidth - rectWidth - rectF.left
                else -> (viewWidth - rectWidth) / 2 - rectF.left
            }
        } else if (rectF.left > 0) {
            -rectF.left
        } else if (rectF.right < viewWidth) {
            viewWidth - rectF.right
        } else {
            0f
        }
        // The correction accumulates in suppMatrix, so it carries through later zoom steps.
        suppMatrix.postTranslate(translateX, translateY)
        return true
    }

    /** 获取 App 视图 */
    private fun getView(): View? = viewReference.get()

    /** 获取 App 视图高 */
    private fun getViewHeight(view: View?): Int {
        // Padding is excluded, so bounds use the content area while the display rect starts from
        // the full size.
        return if (view == null) 0 else view.height - view.paddingTop - view.paddingBottom;
    }

    /** 获取 App 视图宽 */
    private fun getViewWidth(view: View?): Int {
        return if (view == null) 0 else view.width - view.paddingLeft - view.paddingRight;
    }

    /** 设置缩放 */
    private fun setScale(scaleX: Float, scaleY: Float, pivotX: Float, pivotY: Float) {
        baseMatrix.setScale(scaleX, scaleY, pivotX, pivotY)
    }

    /** 应用矩阵 */
    private fun applyMatrix(matrix: Matrix) {
        val view: View? = getView()
        if (view != null) {
            // The cast throws if the attached view is not a TextureView.
            val textureView = view as TextureView
            textureView.setTransform(matrix)
            textureView.invalidate()
        }
    }

    /** 变焦 */
    fun zoom(scale: Float, focusX: Float, focusY: Float) {
        // Current zoom factor of suppMatrix, taken as the length of its first column; the check
        // uses the factor before the step, so at 2.8 with maxScale 3 a step of 1.2 is applied
        // whole, giving 3.36.
        val value = sqrt(getValue(suppMatrix, Matrix.MSCALE_X).pow(2) + getValue(suppMatrix, Matrix.MSKEW_Y).pow(2))
        // 未达到最大缩放或为缩小操作时才缩放
        if (value < maxScale || scale < 1.0f) {
            suppMatrix.postScale(scale, scale, focusX, focusY)
            checkAndDisplayMatrix()
        }
    }

    /** 应用基础矩阵 */
    fun updateBaseMatrix(drawableWidth: Int, drawableHeight: Int, transform: Float) {
        val view = getView() ?: return
        val viewWidth = getViewWidth(view).toFloat()
        val viewHeight = getViewHeight(view).toFloat()
        when (scaleType) {
            ImageView.ScaleType.FIT_START -> scaleToFit(transform, viewWidth, viewHeight, drawableWidth, drawableHeight, TextureScaleType.LEFT_TOP)
            ImageView.ScaleType.FIT_END -> scaleToFit(transform, viewWidth, viewHeight, drawableWidth, drawableHeight, TextureScaleType.RIGHT_BOTTOM)
            ImageView.ScaleType.CENTER_INSIDE -> {
                // Content that fits is shown at its own pixel size, otherwise it is shrunk to fit.
                if (drawableWidth.toFloat() <= viewWidth && drawableHeight.toFloat() <= viewHeight)
                    scaleToCenter(transform, viewWidth, viewHeight, drawableWidth, drawableHeight)
                else scaleToFit(transform, viewWidth, viewHeight, drawableWidth, drawableHeight, TextureScaleType.CENTER)
            }
            ImageView.ScaleType.CENTER -> scaleToCenter(transform, viewWidth, viewHeight, drawableWidth, drawableHeight)
            ImageView.ScaleType.FIT_CENTER -> scaleToFit(transform, viewWidth, viewHeight, drawableWidth, drawableHeight, TextureScaleType.CENTER)
            // Scale 1 leaves the texture stretched over the whole view, ignoring transform.
            ImageView.ScaleType.FIT_XY -> alignImage(viewWidth, viewHeight, 1f, 1f, TextureScaleType.LEFT_TOP)
            else -> scaleToCenter(transform, viewWidth, viewHeight, drawableWidth, drawableHeight)
        }
        // Every base update also drops the user's zoom and pan.
        resetMatrix()
    }

    /** 居中缩放 */
    private fun scaleToCenter(scale: Float, viewWidth: Float, viewHeight: Float, drawableWidth: Int, drawableHeight: Int) {
        // Example: 500x500 content in a 1000x2000 view with scale 1 gives 0.5 and 0.25, shrinking
        // the texture to 500x500 around the centre.
        val scaleX = (drawableWidth * scale) / viewWidth
        val scaleY = (drawableHeight * scale) / viewHeight
        alignImage(viewWidth, viewHeight, scaleX, scaleY, TextureScaleType.CENTER)
    }
}
