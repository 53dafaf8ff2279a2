// Stand-in for the editor SDK's utils number helpers (the SDK is not served).
package ly.img.android.pesdk.utils

fun Long.clamp(min: Long, max: Long) = coerceIn(min, max)

fun Int.floorMod(divisor: Int) = Math.floorMod(this, divisor)
