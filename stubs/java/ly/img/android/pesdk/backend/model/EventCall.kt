// Stand-in for the editor SDK's EventCall (the SDK is not served): how a generated
// $EventCall_<Model>_<EVENT> class calls the listeners of one event set.
package ly.img.android.pesdk.backend.model

interface EventCall {
    fun call(listeners: EventSetInterface, debug: Boolean)
    fun callInMainThread(listeners: EventSetInterface, debug: Boolean)
    fun callOnWorkerThread(listeners: EventSetInterface, debug: Boolean)
}

/** Each listener of the set, in order, up to the first null. */
inline fun EventSetInterface.forEachListener(block: (Any) -> Unit) {
    if (!readLock()) return
    try {
        var i = 0
        while (true) block(get(i++) ?: break)
    } finally {
        readUnlock()
    }
}
