/*
 * A touchable thumb that draws a resource bitmap at its natural size. The alignment type places
 * the pivot either at the bitmap's center or at its bottom middle. Touch distance is measured in
 * the element's own coordinates, from its local origin, using a pooled transform vector that is
 * released after each query. The color is read from a shared companion value.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas

import ly.img.android.ApplicationContextProvider
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

class ArrowThumbUIElement(val type: ArrowThumbUIElement.THUMB_ALIGNMENT, resourceId: Int) : TouchableUIElement() {

    private val paddingThumpBitmap: Bitmap = BitmapFactoryUtils.decodeResource(ApplicationContextProvider.getAppResources(), resourceId)

    protected override val mainColor: Int
        get() = MAIN_COLOR

    init {
        when (type) {
            ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER -> {
                relativePivot[0] = 0.5f
                relativePivot[1] = 0.5f
            }
            // BOTTOM puts the pivot at the horizontal middle and the bottom edge of the bitmap,
            // for example so that an arrow's tip sits on the anchor point.
            ArrowThumbUIElement.THUMB_ALIGNMENT.BOTTOM -> {
                relativePivot[0] = 0.5f
                relativePivot[1] = 1f
            }
        }
        // The size is taken from the bitmap's pixel size, without density scaling.
        width = paddingThumpBitmap.width.toFloat()
        height = paddingThumpBitmap.height.toFloat()
        isTouchable = true
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        var returnValue: Float

        val transformedVector = TransformedVector.obtain()
        // The touch point is mapped back through the local transformation, so the distance below
        // is measured from the element's local origin, not in screen space.
        transformedVector.updateTransformation(localTransformation)
        transformedVector.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        returnValue = VectorUtils.distance(0f, 0f, transformedVector.sourcePositionX, transformedVector.sourcePositionY)
        // The pooled vector goes back to the pool only after the distance has been read.
        transformedVector.recycle()

        return returnValue
    }

    override fun onDraw(canvas: Canvas) {
        // The destination rectangle runs from the local origin to the bitmap's width and height,
        // so the bitmap is drawn unscaled. Passing null as the source means the whole bitmap is
        // drawn.
        val srcRect = MultiRect.obtain(0, 0,
                paddingThumpBitmap.width, paddingThumpBitmap.height)

        canvas.drawBitmap(paddingThumpBitmap, null, srcRect, paint)

        srcRect.recycle()
    }

    enum class THUMB_ALIGNMENT {
        CENTER,
        BOTTOM
    }

    companion object {
        @JvmField
        var MAIN_COLOR = 0xffffffff.toInt()
    }

}
