// Stand-in for the editor SDK's TimeUtils (the SDK is not served).
package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

object TimeUtils {
    /** e.g. 3 seconds -> "0:03". */
    @JvmStatic
    fun convertDurationInText(duration: Long, unit: TimeUnit): String {
        val seconds = unit.toSeconds(duration)
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
