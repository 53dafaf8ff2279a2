// Stand-in for the editor SDK's utils conversion helper (the SDK is not served).
package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/** The value, given in one unit, in another. */
fun convert(value: Long, from: TimeUnit, to: TimeUnit): Long = to.convert(value, from)
