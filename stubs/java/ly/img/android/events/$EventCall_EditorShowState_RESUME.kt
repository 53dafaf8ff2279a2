// Stand-in for the editor SDK's generated event call of EditorShowState.RESUME
// (the SDK is not served).
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCallBase
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener

class `$EventCall_EditorShowState_RESUME` : EventCallBase("EditorShowState.RESUME") {
    interface Synchrony<T> {
        fun `$callEvent_EditorShowState_RESUME`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun call(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as Synchrony<Any>).`$callEvent_EditorShowState_RESUME`(it, debug) }

    companion object {
        init {
            `$EventCall_EditorShowState_RESUME`()
        }
    }
}
