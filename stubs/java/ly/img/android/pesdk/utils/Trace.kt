// Stand-in for the editor SDK's Trace (the SDK is not served): debug output.
package ly.img.android.pesdk.utils

import android.util.Log

object Trace {
    @JvmStatic
    fun stackAll(): String = Thread.currentThread().stackTrace.joinToString("\n")

    @JvmStatic
    fun out(tag: String, message: String) {
        Log.d(tag, message)
    }
}
