// Stand-in for the editor SDK's kotlin_extension lower bounds (the SDK is not served).
package ly.img.android.pesdk.kotlin_extension

/** The value, but at least the minimum. */
infix fun Long.butMin(minimum: Long) = coerceAtLeast(minimum)

infix fun Int.butMin(minimum: Int) = coerceAtLeast(minimum)
