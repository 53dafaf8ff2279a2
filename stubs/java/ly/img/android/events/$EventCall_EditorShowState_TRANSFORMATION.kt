// Stand-in for the editor SDK's generated event call of EditorShowState.TRANSFORMATION
// (the SDK is not served).
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCallBase
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener

class `$EventCall_EditorShowState_TRANSFORMATION` : EventCallBase("EditorShowState.TRANSFORMATION") {
    interface MainThread<T> {
        fun `$callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun callInMainThread(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as MainThread<Any>).`$callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD`(it, debug) }

    companion object {
        init {
            `$EventCall_EditorShowState_TRANSFORMATION`()
        }
    }
}
