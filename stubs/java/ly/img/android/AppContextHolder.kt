// Stand-in for the editor SDK's AppContextHolder (the SDK is not served): the application context,
// taken from the first editor session's context.
package ly.img.android

import android.content.Context

object AppContextHolder {
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        if (appContext == null) appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getAppContext() = context()

    @JvmStatic
    fun context(): Context = appContext ?: throw IllegalStateException("No editor session has started")
}
