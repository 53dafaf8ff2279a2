// Stand-in for the editor SDK's ColorMatrixUtils (the SDK is not served): colour matrices for a
// slider value, 0 leaving the colours as they are.
package ly.img.android.pesdk.utils

import android.graphics.ColorMatrix

object ColorMatrixUtils {
    @JvmStatic
    fun generateSaturationMatrix(value: Float) = ColorMatrix().apply { setSaturation(value + 1) }

    @JvmStatic
    fun generateContrastMatrix(value: Float): ColorMatrix {
        val scale = value + 1
        val shift = (1 - scale) * 127.5f
        return ColorMatrix(floatArrayOf(scale, 0f, 0f, 0f, shift, 0f, scale, 0f, 0f, shift, 0f, 0f, scale, 0f, shift, 0f, 0f, 0f, 1f, 0f))
    }

    @JvmStatic
    fun generateBrightnessMatrix(value: Float): ColorMatrix {
        val shift = value * 255
        return ColorMatrix(floatArrayOf(1f, 0f, 0f, 0f, shift, 0f, 1f, 0f, 0f, shift, 0f, 0f, 1f, 0f, shift, 0f, 0f, 0f, 1f, 0f))
    }

    @JvmStatic
    fun generateOpacityMatrix(opacity: Float) = ColorMatrix().apply { setScale(1f, 1f, 1f, opacity) }
}
