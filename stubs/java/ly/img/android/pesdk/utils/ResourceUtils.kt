// Stand-in for the editor SDK's ResourceUtils (the SDK is not served): finds the render operations
// of a package; the renderer's operations are not here, so none are found.
package ly.img.android.pesdk.utils

object ResourceUtils {
    @JvmStatic
    fun <T> recursiveClassArrayLoad(packageName: String, type: Class<T>): Array<Class<out T>> = emptyArray()
}
