// Stand-in for the editor SDK's kotlin_extension helpers (the SDK is not served).
package ly.img.android.pesdk.kotlin_extension

import kotlin.reflect.KClass

/** Loading the class throws NoClassDefFoundError when the build lacks it. */
fun throwIfClassNotPresent(type: KClass<*>) {
    type.java.name
}
