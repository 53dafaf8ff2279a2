// Stand-in for the editor SDK's MathUtils (the SDK is not served).
package ly.img.android.pesdk.utils

object MathUtils {
    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double) = value.coerceIn(min, max)
}
