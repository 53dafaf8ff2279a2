// Stand-in for the editor SDK's kotlin_extension setField helper (the SDK is not served).
package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KMutableProperty0

/** Stores the value in the property and returns it. */
fun <T> T.setField(property: KMutableProperty0<in T>): T {
    property.set(this)
    return this
}
