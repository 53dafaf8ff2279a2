// Stand-in for the editor SDK's kotlin_extension weak-reference delegate (the SDK is not served).
package ly.img.android.pesdk.kotlin_extension

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/** A property that holds its value weakly. */
fun <T> weak() = WeakValue<T>()

class WeakValue<T> {
    private var reference: WeakReference<T>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = value?.let { WeakReference(it) }
    }
}
