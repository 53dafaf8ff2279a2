// Stand-in for the editor SDK's kotlin_extension MediaFormat helper (the SDK is not served).
package ly.img.android.pesdk.kotlin_extension

import android.media.MediaFormat

/** The integer under the key, or the default when the format lacks it. */
operator fun MediaFormat.get(key: String, default: Int): Int = if (containsKey(key)) getInteger(key) else default
