// Stand-in for the editor SDK's ApplicationContextProvider (the SDK is not served).
package ly.img.android

import android.content.res.Resources

object ApplicationContextProvider {
    @JvmStatic
    fun getAppResource(): Resources = AppContextHolder.context().resources
}
