// Stand-in for the editor SDK's Is (the SDK is not served): readable comparisons.
package ly.img.android.pesdk.utils

class Is<T : Comparable<T>>(private val value: T) {
    fun lessOrEqual(other: T) = value <= other

    companion object {
        @JvmStatic
        fun <T : Comparable<T>> value(value: T) = Is(value)
    }
}
