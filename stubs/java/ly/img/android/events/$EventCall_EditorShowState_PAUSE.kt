// Stand-in for the editor SDK's generated event call of EditorShowState.PAUSE
// (the SDK is not served).
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCallBase
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener

class `$EventCall_EditorShowState_PAUSE` : EventCallBase("EditorShowState.PAUSE") {
    interface Synchrony<T> {
        fun `$callEvent_EditorShowState_PAUSE`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun call(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as Synchrony<Any>).`$callEvent_EditorShowState_PAUSE`(it, debug) }

    companion object {
        init {
            `$EventCall_EditorShowState_PAUSE`()
        }
    }
}
