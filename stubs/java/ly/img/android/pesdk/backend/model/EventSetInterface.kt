// Stand-in for the editor SDK's EventSetInterface (the SDK is not served): the listeners of one
// event set, read by index until null.
package ly.img.android.pesdk.backend.model

interface EventSetInterface {
    fun readLock(): Boolean
    fun readUnlock()
    operator fun get(index: Int): Any?
}
