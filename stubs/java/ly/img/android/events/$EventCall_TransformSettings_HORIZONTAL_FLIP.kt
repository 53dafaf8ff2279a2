// Stand-in for the editor SDK's generated event call of TransformSettings.HORIZONTAL_FLIP
// (the SDK is not served).
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCallBase
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener

class `$EventCall_TransformSettings_HORIZONTAL_FLIP` : EventCallBase("TransformSettings.HORIZONTAL_FLIP") {
    interface Synchrony<T> {
        fun `$callEvent_TransformSettings_HORIZONTAL_FLIP`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun call(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as Synchrony<Any>).`$callEvent_TransformSettings_HORIZONTAL_FLIP`(it, debug) }

    companion object {
        init {
            `$EventCall_TransformSettings_HORIZONTAL_FLIP`()
        }
    }
}
