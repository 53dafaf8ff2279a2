// Stand-in for the editor SDK's ImageSize (the SDK is not served): stored size and rotation of an
// image; width and height are as shown, after the rotation.
package ly.img.android.pesdk.backend.model

data class ImageSize @JvmOverloads constructor(val realWidth: Int, val realHeight: Int, val rotation: Int = 0) {
    private val turned get() = rotation % 180 != 0
    val width get() = if (turned) realHeight else realWidth
    val height get() = if (turned) realWidth else realHeight
    val aspect get() = width.toDouble() / height
    val isZero get() = width == 0 || height == 0

    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)
    }
}
